// Stand-in for the device's native service manager "lamysmgr"; see README.md.
package com.garvirio.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import com.garvirio.core.os.utils.BinderApiInfo;
import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.bus.IEventBus;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.os.INativeManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's native service manager "lamysmgr": it keeps the binders of the native
 * modules registered with it and answers queryRouter and getService from them. It has no event
 * bus.
 */
public class NativeServiceManager extends INativeManager.Stub {

    private final Map<String, IBinder> mRouters = new HashMap<>();

    /**
     * Starts a native service manager and adds it to the device's registry.
     */
    public static NativeServiceManager start() {
        NativeServiceManager manager = new NativeServiceManager();
        ServiceManager.addService(SERVICE_NAME, manager);
        return manager;
    }

    @Override
    public synchronized BinderApiInfo getService(String serviceName) {
        IBinder binder = mRouters.get(serviceName);
        return binder == null ? null : new BinderApiInfo(serviceName, 1, binder);
    }

    @Override
    public void registerRouter(String description, RouterMap maps) {
        registerRouter(description, maps.getBinder());
    }

    public synchronized void registerRouter(String description, IBinder binder) {
        mRouters.put(description, binder);
    }

    @Override
    public synchronized void unRegisterRouter(String description) {
        mRouters.remove(description);
    }

    @Override
    public synchronized IBinder queryRouter(String description) {
        return mRouters.get(description);
    }

    @Override
    public void subscribe(String key, IEventBus obs, int process) {
    }

    @Override
    public void unsubscribe(String key, IEventBus obs) {
    }

    @Override
    public void publish(String id, boolean sticky, EventMessage message) {
    }
}
