package com.zalrevik.inner.pelvicfloor.event;

/**
 * 更新当前选中用户
 */
public class UpdateCurrentUserEvent {
}
