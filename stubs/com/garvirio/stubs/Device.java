package com.garvirio.stubs;

/**
 * Starts the stand-ins of what the device holds: the core service, the native service manager and
 * the network module registered with the core service. Once a process: later calls give the same.
 */
public final class Device {
    private static CoreService sCoreService;
    private static NativeServiceManager sNativeServiceManager;
    private static NetworkModule sNetworkModule;

    private Device() {
    }

    public static synchronized void install() {
        if (sCoreService == null) {
            sCoreService = CoreService.start();
            sNativeServiceManager = NativeServiceManager.start();
            sNetworkModule = NetworkModule.start(sCoreService);
        }
    }

    public static synchronized CoreService coreService() {
        install();
        return sCoreService;
    }

    public static synchronized NativeServiceManager nativeServiceManager() {
        install();
        return sNativeServiceManager;
    }

    public static synchronized NetworkModule networkModule() {
        install();
        return sNetworkModule;
    }
}
