package com.zalrevik.inner.pelvicfloor.event;

/**
 * 更新当前选中Btn的文字和图标样式
 */
public class UpdateTxtLogoEvent {
}
