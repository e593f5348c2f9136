// Stand-in for the device's service registry, android.os.ServiceManager; see README.md.
package com.garvirio.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's service registry, named in robolectric.properties. Robolectric's own
 * shadow ignores addService and wraps what it hands out; this one keeps each added binder by name
 * and hands it out as it is, and leaves the platform's services to Robolectric's shadow.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowDeviceServiceManager extends ShadowServiceManager {

    private static final Map<String, IBinder> SERVICES = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        SERVICES.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = SERVICES.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }
}
