package com.zalrevik.inner.pelvicfloor.event;

/**
 * 更新当前用户数据库
 */
public class UpdateUserDataEvent {
}
