package com.zalrevik.inner.pelvicfloor.event;

/**
 * 更新进入毫秒运行时间和密码事件
 */
public class UpdateInMSPassEvent {
}
