// Starts the stand-ins of what the device holds; see README.md.
package com.garvirio.stubs;

import android.os.ServiceManager;

import com.garvirio.lrouter.router_api.os.IRouterServiceManager;

/**
 * Starts the stand-ins of what the device holds: the core service, the native service manager and
 * the network module registered with the core service. Once a process: later calls do nothing.
 */
public final class Device {
    private static NativeServiceManager sNativeServiceManager;

    private Device() {
    }

    public static synchronized void install() {
        if (sNativeServiceManager == null) {
            NetworkModule.start(CoreService.start());
            sNativeServiceManager = NativeServiceManager.start();
        }
    }

    /**
     * The core service the device's registry holds now, a restarted one after a death.
     */
    public static CoreService coreService() {
        install();
        return (CoreService) ServiceManager.getService(IRouterServiceManager.CORE_SERVICE_NAME);
    }

    public static NativeServiceManager nativeServiceManager() {
        install();
        return sNativeServiceManager;
    }
}
