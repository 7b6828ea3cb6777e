package com.zalrevik.inner.pelvicfloor.base;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 主页面（根）Fragment 基类（Fragmentation）
 */
public class BaseMainFragment extends SupportFragment {
}
