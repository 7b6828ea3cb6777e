/*
 * Hides the soft keyboard through the InputMethodManager system service.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具类
 */
public class KeyBoardUtils {

    /**
     * Hides the soft keyboard that the window holding the view has open.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // A view that is not attached to a window has no token, so nothing gets hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
