package com.zalrevik.inner.pelvicfloor.event;

/**
 * 更新自定义列表数据库
 */
public class UpdateModuleDataEvent {
}
