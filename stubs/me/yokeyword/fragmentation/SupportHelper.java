/*
 * Stand-in for me.yokeyword.fragmentation.SupportHelper (Fragmentation, not served). Only what the app calls:
 * getTopFragment, the most recently added ISupportFragment of a FragmentManager.
 */
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class SupportHelper {

    public static ISupportFragment getTopFragment(FragmentManager fragmentManager) {
        return (ISupportFragment) top(fragmentManager, 0, false);
    }

    /** Last added ISupportFragment, in the given container (0 = any), optionally only a shown one. */
    static Fragment top(FragmentManager fm, int containerId, boolean shownOnly) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof ISupportFragment && (containerId == 0 || f.getId() == containerId)
                    && !(shownOnly && f.isHidden())) {
                return f;
            }
        }
        return null;
    }
}
