/*
 * Process-wide hub for the app. On start it records itself as the static instance, starts the
 * serial and GPIO services, and drops destroyed activities from a shared list that screens fill
 * through addActivity. It lazily builds one job queue and keeps the module selection that several
 * screens share. ShowMsg and showDismiss post their work onto the main looper, so any thread may
 * call them. Every message first closes the current loading dialog, and type 4 opens a new one
 * that stays until showDismiss or the next message.
 */
package com.zalrevik.inner.pelvicfloor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.birbit.android.jobqueue.JobManager;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.dialog.LoadingDialog;
import com.zalrevik.inner.pelvicfloor.service.GPIOService;
import com.zalrevik.inner.pelvicfloor.service.SerialService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyApp extends Application implements Configuration.Provider {
    /**
     * Null until onCreate runs, so getInstance is only usable once the Application has been
     * created.
     */
    private static MyApp instance;
    /**
     * Holds only activities passed to addActivity; each one is kept until its onActivityDestroyed
     * removes it.
     */
    private static final List<Activity> activityList = new LinkedList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside runnables posted to mainHandler, so all access happens on the
     * main thread.
     */
    private static LoadingDialog loadingDialog;
    // 消息底色：0 提示，1 成功，2 警告，3 错误
    private static final int[] MSG_COLORS = {0xE0455A64, 0xE02E7D32, 0xE0EF6C00, 0xE0C62828};

    private JobManager jobManager;
    /**
     * getSelectedModules hands out this list itself, not a copy, so every caller edits and sees
     * the same selection.
     */
    private final List<ModuleBean> selectedModules = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Only onActivityDestroyed does work; it keeps activityList from holding finished screens.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(@NonNull Activity activity) { }
            @Override public void onActivityResumed(@NonNull Activity activity) { }
            @Override public void onActivityPaused(@NonNull Activity activity) { }
            @Override public void onActivityStopped(@NonNull Activity activity) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
            @Override public void onActivityDestroyed(@NonNull Activity activity) {
                activityList.remove(activity);
            }
        });
        // The instance is already set here, so anything these services run later can reach the app
        // through getInstance.
        startService(new Intent(this, SerialService.class));
        startService(new Intent(this, GPIOService.class));
    }

    public static MyApp getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads calling at once cannot create two managers; the queue runs one
     * to three consumers with keep-alive 60.
     */
    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            jobManager = new JobManager(new com.birbit.android.jobqueue.config.Configuration.Builder(this)
                    .minConsumerCount(1).maxConsumerCount(3).consumerKeepAlive(60).build());
        }
        return jobManager;
    }

    public List<ModuleBean> getSelectedModules() {
        return selectedModules;
    }

    public static void addActivity(Activity activity) {
        // The contains check keeps an activity from being listed twice when a screen registers
        // again.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Returns a default configuration with no custom settings, supplied through
        // Configuration.Provider.
        return new Configuration.Builder().build();
    }

    /** 类型 0 提示、1 成功、2 警告、3 错误：短暂显示在 root 上；4 加载中：显示到 showDismiss() 为止 */
    public static void ShowMsg(final int type, final Context ctx, final ViewGroup root, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Closing first means a loading dialog never outlives the next message, and a
                // second type 4 replaces the first rather than stacking.
                dismissLoading();
                if (type == 4) {
                    loadingDialog = new LoadingDialog(ctx);
                    loadingDialog.setMsg(msg);
                    loadingDialog.show();
                } else if (root == null) {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                } else {
                    final TextView tv = new TextView(ctx);
                    tv.setText(msg);
                    tv.setTextColor(Color.WHITE);
                    tv.setTextSize(18);
                    tv.setPadding(40, 20, 40, 20);
                    // The type is clamped into the colour table, e.g. type 7 gives index 3 and
                    // type -1 gives index 0; type 4 never gets here.
                    tv.setBackgroundColor(MSG_COLORS[Math.max(0, Math.min(type, 3))]);
                    // RelativeLayout needs its own centre rule; any other root gets FrameLayout
                    // params with centre gravity.
                    if (root instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        root.addView(tv, lp);
                    } else {
                        root.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    }
                    // Each banner is removed 2000 ms after it was added, so messages shown within
                    // that time overlap on screen.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            root.removeView(tv);
                        }
                    }, 2000);
                }
            }
        });
    }

    public static void ShowMsg(int type, Context ctx, String msg) {
        // With no root view the message falls back to a Toast, unless it is type 4.
        ShowMsg(type, ctx, null, msg);
    }

    public static void showDismiss() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
    }

    private static void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (RuntimeException ignored) {
                // 所在页面已关闭
            }
        }
        // Cleared even when the dialog was not showing, so a stale dialog is never dismissed a
        // second time.
        loadingDialog = null;
    }
}
