/*
 * Hides the system bars when an activity is created, and calls onCreateDelay from onPostCreate,
 * which Android runs after onCreate and onStart. A subclass's onStart therefore runs before its
 * views are bound.
 */
package com.zalrevik.inner.pelvicfloor.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 无标题栏的基类：全屏隐藏导航栏，子类在 onCreate 里 setContentView 之后，
 * 在 onCreateDelay 中绑定控件（延时初始化）。
 */
public class BaseNotTitleBarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sticky immersive mode lets a swipe show the bars briefly before they hide again.
        HideNaviBar();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onCreateDelay(savedInstanceState);
    }

    /** 延时初始化：子类的 onCreate 结束后调用 */
    protected void onCreateDelay(@Nullable Bundle savedInstanceState) {
    }

    public void HideNaviBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void ShowNaviBar() {
        // Clears every system UI flag, bringing both bars back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
