/*
 * Stand-in for me.yokeyword.fragmentation.SupportActivity (Fragmentation, fragmentationx 1.0.2 API), which no
 * registry serves. Only what the app uses: loadRootFragment, setFragmentAnimator, and the back key, which goes
 * first to onBackPressedSupport of the shown top fragment (innermost child first, then its parents), then pops the
 * back stack, or finishes the activity at its root fragment.
 */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportActivity extends AppCompatActivity implements ISupportActivity {
    FragmentAnimator mFragmentAnimator = new FragmentAnimator();

    @Override
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        mFragmentAnimator = fragmentAnimator;
    }

    public void loadRootFragment(final int containerId, final ISupportFragment toFragment) {
        final FragmentManager fm = getSupportFragmentManager();
        SupportFragment.post(fm, () -> SupportFragment.add(this, fm, containerId, (Fragment) toFragment, null, true));
    }

    @Override
    public void onBackPressed() {
        for (Fragment f = activeFragment(getSupportFragmentManager()); f != null; f = f.getParentFragment()) {
            if (f instanceof ISupportFragment && ((ISupportFragment) f).onBackPressedSupport()) {
                return;
            }
        }
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            SupportFragment.post(fm, fm::popBackStackImmediate);
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    private static Fragment activeFragment(FragmentManager fm) {
        Fragment top = SupportHelper.top(fm, 0, true);
        if (top == null) {
            return null;
        }
        Fragment child = activeFragment(top.getChildFragmentManager());
        return child != null ? child : top;
    }
}
