package com.zalrevik.inner.pelvicfloor.base;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * 可返回的子页面 Fragment 基类（Fragmentation）
 */
public class BaseBackFragment extends SupportFragment {
}
