package com.zalrevik.inner.pelvicfloor.base;

/** 电刺激页面的基类：与 BaseNotTitleBarActivity 相同的延时初始化（onCreateDelay）。 */
public class BaseActivity2 extends BaseNotTitleBarActivity {
}
