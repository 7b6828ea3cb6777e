package com.zalrevik.inner.pelvicfloor;

import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application and data folder, while static singletons live on in the
 * sandbox: call reset() in @Before so DBManager, NDCacheToolKit and EventBus start from this test's app.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() {
        clear(DBManager.class, "mInstance");
        clear(NDCacheToolKit.class, "toolkit");
        clear(EventBus.class, "defaultInstance");
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
