/*
 * Stand-in for me.yokeyword.fragmentation.anim.FragmentAnimator (Fragmentation, not served): the four transition
 * animation resources of a fragment transaction (0 = none). The stand-in ships no animation resources.
 */
package me.yokeyword.fragmentation.anim;

/**
 * Lacks the library's resource constructors, setters and Parcelable support.
 */
public class FragmentAnimator {
    protected int enter;
    protected int exit;
    protected int popEnter;
    protected int popExit;

    public int getEnter() {
        return enter;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
