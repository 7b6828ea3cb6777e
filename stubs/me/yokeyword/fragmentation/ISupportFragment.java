/*
 * Stand-in for me.yokeyword.fragmentation.ISupportFragment (Fragmentation, fragmentationx 1.0.2 API), which no
 * registry serves. Only what the app uses: the launch modes and the hooks that SupportActivity dispatches.
 */
package me.yokeyword.fragmentation;

import android.os.Bundle;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportFragment {
    /** Launch modes of start(fragment, mode). */
    int STANDARD = 0;
    int SINGLETOP = 1;
    int SINGLETASK = 2;

    void onLazyInitView(Bundle savedInstanceState);

    void onNewBundle(Bundle args);

    boolean onBackPressedSupport();

    FragmentAnimator onCreateFragmentAnimator();
}
