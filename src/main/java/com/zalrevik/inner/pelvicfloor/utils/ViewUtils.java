/*
 * Declares an empty utility class; it has no fields or methods.
 */
package com.zalrevik.inner.pelvicfloor.utils;

public class ViewUtils {
}
