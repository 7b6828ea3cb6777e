/*
 * Stand-in for me.yokeyword.fragmentation.SupportFragment (Fragmentation, fragmentationx 1.0.2 API), which no
 * registry serves. Only what the app calls, on real androidx fragment transactions: start (STANDARD, SINGLETOP,
 * SINGLETASK), startWithPop, pop, loadRootFragment, replaceFragment, findChildFragment, the hooks onLazyInitView
 * (once per view, when the fragment and its parents are first shown), onNewBundle, onBackPressedSupport and
 * onCreateFragmentAnimator, and the field _mActivity. Each transaction runs as one message of the main looper,
 * in call order, so that it sees the state the previous ones left; fragments are tagged with their class name.
 */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Unlike Fragmentation's SupportFragment, which also has onSupportVisible, onSupportInvisible and
 * startForResult, this class has only the members the app calls.
 */
public class SupportFragment extends Fragment implements ISupportFragment {
    private static final Handler QUEUE = new Handler(Looper.getMainLooper());

    protected FragmentActivity _mActivity;
    private Bundle mSavedInstanceState;
    private boolean mResumed;
    private boolean mLazyDone;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mActivity = requireActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        dispatchLazy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            dispatchLazy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLazyDone = false;
    }

    private void dispatchLazy() {
        if (!mResumed) {
            return;
        }
        for (Fragment f = this; f != null; f = f.getParentFragment()) {
            if (f.isHidden()) {
                return;
            }
        }
        if (!mLazyDone) {
            mLazyDone = true;
            onLazyInitView(mSavedInstanceState);
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment) {
                ((SupportFragment) child).dispatchLazy();
            }
        }
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onNewBundle(Bundle args) {
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /** Null: the host activity's animator applies. */
    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    public void start(ISupportFragment toFragment) {
        start(toFragment, STANDARD);
    }

    public void start(final ISupportFragment toFragment, final int launchMode) {
        final FragmentManager fm = getParentFragmentManager();
        final int containerId = getId();
        final FragmentActivity activity = _mActivity;
        post(fm, () -> startIn(activity, fm, containerId, (Fragment) toFragment, launchMode));
    }

    public void startWithPop(final ISupportFragment toFragment) {
        final FragmentManager fm = getParentFragmentManager();
        final int containerId = getId();
        final String tag = getTag();
        final FragmentActivity activity = _mActivity;
        post(fm, () -> {
            fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            startIn(activity, fm, containerId, (Fragment) toFragment, STANDARD);
        });
    }

    /** Pops the top entry of the back stack this fragment belongs to. */
    public void pop() {
        final FragmentManager fm = getParentFragmentManager();
        post(fm, fm::popBackStackImmediate);
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        loadRootFragment(containerId, toFragment, true, true);
    }

    public void loadRootFragment(final int containerId, final ISupportFragment toFragment,
                                 final boolean addToBackStack, final boolean allowAnim) {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentActivity activity = allowAnim ? _mActivity : null;
        post(fm, () -> add(activity, fm, containerId, (Fragment) toFragment, null, addToBackStack));
    }

    /** Replaces this fragment, in its container, by toFragment. */
    public void replaceFragment(final ISupportFragment toFragment, final boolean addToBackStack) {
        final FragmentManager fm = getParentFragmentManager();
        final int containerId = getId();
        post(fm, () -> {
            Fragment to = (Fragment) toFragment;
            FragmentTransaction ft = begin(_mActivity, fm, to).replace(containerId, to, to.getClass().getName());
            if (addToBackStack) {
                ft.addToBackStack(to.getClass().getName());
            }
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return (T) getChildFragmentManager().findFragmentByTag(fragmentClass.getName());
    }

    static void post(final FragmentManager fm, final Runnable transaction) {
        QUEUE.post(() -> {
            if (!fm.isDestroyed()) {
                transaction.run();
            }
        });
    }

    /** SINGLETOP reuses the top fragment of the same class, SINGLETASK any one in the stack (popping what lies above). */
    private static void startIn(FragmentActivity activity, FragmentManager fm, int containerId, Fragment to, int launchMode) {
        Fragment top = SupportHelper.top(fm, containerId, false);
        Fragment same = null;
        if (launchMode == SINGLETOP && top != null && top.getClass() == to.getClass()) {
            same = top;
        } else if (launchMode == SINGLETASK) {
            same = fm.findFragmentByTag(to.getClass().getName());
        }
        if (same != null) {
            if (same != top) {
                fm.popBackStackImmediate(same.getTag(), 0);
            }
            ((ISupportFragment) same).onNewBundle(to.getArguments());
            return;
        }
        add(activity, fm, containerId, to, top, true);
    }

    static void add(FragmentActivity activity, FragmentManager fm, int containerId, Fragment to, Fragment hide,
                    boolean addToBackStack) {
        String tag = to.getClass().getName();
        FragmentTransaction ft = begin(activity, fm, to).add(containerId, to, tag);
        if (hide != null && !hide.isHidden()) {
            ft.hide(hide);
        }
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private static FragmentTransaction begin(FragmentActivity activity, FragmentManager fm, Fragment to) {
        FragmentAnimator animator = ((ISupportFragment) to).onCreateFragmentAnimator();
        if (animator == null && activity instanceof SupportActivity) {
            animator = ((SupportActivity) activity).mFragmentAnimator;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (animator != null) {
            ft.setCustomAnimations(animator.getEnter(), animator.getExit(), animator.getPopEnter(), animator.getPopExit());
        }
        return ft;
    }
}
