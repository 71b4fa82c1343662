package com.draronex.diagnostic.framework;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

/**
 * SharedPreferences.Editor.apply, looked up once; null where the platform has no such method.
 */
public final class EditorApplyHolder {

    public static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
