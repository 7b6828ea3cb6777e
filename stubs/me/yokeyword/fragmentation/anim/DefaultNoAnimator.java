/*
 * Stand-in for me.yokeyword.fragmentation.anim.DefaultNoAnimator (Fragmentation, not served): no transition animation.
 */
package me.yokeyword.fragmentation.anim;

public class DefaultNoAnimator extends FragmentAnimator {
    public DefaultNoAnimator() {
        enter = 0;
        exit = 0;
        popEnter = 0;
        popExit = 0;
    }
}
