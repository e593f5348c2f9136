package com.garvirio.core.os.utils;

import android.os.IBinder;

import com.garvirio.core.utils.LogUtils;

import java.lang.reflect.Method;

/**
 * Reaches the platform's android.os.ServiceManager, a hidden API, by reflection.
 */
public final class ServiceManager {
    private static final String TAG = "ServiceManager";

    private ServiceManager() {
    }

    /**
     * Returns the binder the platform registry holds under name, or null when it holds none or
     * cannot be reached.
     */
    public static IBinder getService(String name) {
        try {
            // The class is hidden, so it is looked up on every call. Any failure, a missing class
            // or method, access or invocation, is logged and gives null.
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", String.class);
            // getService is static, so there is no receiver.
            return (IBinder) method.invoke(null, name);
        } catch (Exception e) {
            LogUtils.e(TAG, "getService " + name + " failed: " + e);
        }
        return null;
    }
}
