// Stand-in for the device's core service "lamycoreservice"; see README.md.
package com.garvirio.stubs;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.bus.IEventBus;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.os.CoreServiceProxy;
import com.garvirio.lrouter.router_api.os.IRouterServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's core service "lamycoreservice": a registry of named services, the
 * table of registered modules, and an event bus on which it publishes each module going online
 * and offline under the module's name. Its app-credential checks always refuse. kill ends it as
 * its process's death would.
 */
public class CoreService extends IRouterServiceManager.Stub {

    private final Map<String, IBinder> mServices = new TreeMap<>();
    private final Map<String, IBinder> mRouters = new HashMap<>();
    private final Map<String, List<IEventBus>> mObservers = new HashMap<>();
    private final Map<String, EventMessage> mSticky = new HashMap<>();
    private final Mortal mMortal = new Mortal();

    /**
     * Starts a core service and adds it to the device's registry, in place of an earlier one.
     */
    public static CoreService start() {
        CoreService service = new CoreService();
        ServiceManager.addService(CORE_SERVICE_NAME, service);
        return service;
    }

    @Override
    public synchronized IBinder getService(String name) {
        return mServices.get(name);
    }

    @Override
    public synchronized boolean addService(String name, IBinder service) {
        mServices.put(name, service);
        return true;
    }

    @Override
    public boolean addServiceExt(String name, Intent intent, IBinder service) {
        return addService(name, service);
    }

    @Override
    public boolean init(String name, String validateInfo) {
        return false;
    }

    @Override
    public IBinder getServiceSecure(String name, String serviceKey, String serviceValidateInfo) {
        return null;
    }

    @Override
    public boolean checkApiLevel(String name, String serviceKey, int serviceLevel) {
        return false;
    }

    @Override
    public boolean checkApiLevelV2(String name, String serviceKey, int serviceLevel, String serviceValidateInfo, String serviceValidateInfo2) {
        return false;
    }

    @Override
    public synchronized String[] listServices(int dumpFlags) {
        return mServices.keySet().toArray(new String[0]);
    }

    @Override
    public void registerRouter(String description, RouterMap maps) {
        registerRouter(description, maps.getBinder());
    }

    public void registerRouter(String description, IBinder binder) {
        synchronized (this) {
            mRouters.put(description, binder);
        }
        publish(description, true, new EventMessage(CoreServiceProxy.EVENT_MODULE_ONLINE));
    }

    @Override
    public void unRegisterRouter(String description) {
        synchronized (this) {
            mRouters.remove(description);
        }
        publish(description, true, new EventMessage(CoreServiceProxy.EVENT_MODULE_OFFLINE));
    }

    @Override
    public synchronized IBinder queryRouter(String description) {
        return mRouters.get(description);
    }

    /**
     * A sticky message kept under the key reaches the observer at once.
     */
    @Override
    public void subscribe(String key, IEventBus obs, int process) throws RemoteException {
        EventMessage sticky;
        synchronized (this) {
            mObservers.computeIfAbsent(key, k -> new ArrayList<>()).add(obs);
            sticky = mSticky.get(key);
        }
        if (sticky != null) {
            obs.onEvent(key, sticky);
        }
    }

    @Override
    public synchronized void unsubscribe(String key, IEventBus obs) {
        List<IEventBus> observers = mObservers.get(key);
        if (observers != null) {
            observers.removeIf(o -> o.asBinder() == obs.asBinder());
        }
    }

    @Override
    public void publish(String id, boolean sticky, EventMessage message) {
        List<IEventBus> observers;
        synchronized (this) {
            if (sticky) {
                mSticky.put(id, message);
            }
            observers = new ArrayList<>(mObservers.getOrDefault(id, new ArrayList<>()));
        }
        for (IEventBus observer : observers) {
            try {
                observer.onEvent(id, message);
            } catch (RemoteException e) {
                unsubscribe(id, observer);
            }
        }
    }

    public void kill() {
        mMortal.kill();
    }

    @Override
    public boolean isBinderAlive() {
        return mMortal.isAlive();
    }

    @Override
    public boolean pingBinder() {
        return mMortal.isAlive();
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        mMortal.linkToDeath(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mMortal.unlinkToDeath(recipient);
    }
}
