/*
 * Stand-in for me.yokeyword.fragmentation.ISupportActivity (Fragmentation, fragmentationx 1.0.2 API), which no
 * registry serves. Only what the app calls: setFragmentAnimator.
 */
package me.yokeyword.fragmentation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportActivity {
    void setFragmentAnimator(FragmentAnimator fragmentAnimator);
}
