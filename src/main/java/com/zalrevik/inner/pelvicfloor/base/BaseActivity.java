package com.zalrevik.inner.pelvicfloor.base;

/** 基类：与 BaseNotTitleBarActivity 相同的延时初始化（onCreateDelay）。 */
public class BaseActivity extends BaseNotTitleBarActivity {
}
