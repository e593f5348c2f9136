/*
 * Keeps this process's one link to the core service, found by name through ServiceManager. Before
 * each remote call the code checks checkPrepare and takes getBaseManager, and it treats a null
 * manager as the core service being out of reach. registerRouter puts this module's RouterMap
 * there. queryRouter turns a RouterUri into a RouterProxy, caches it by router type and module,
 * and drops it when its binder dies. The two listener methods subscribe and unsubscribe a
 * ModuleStateObserver binder on the core service's event bus. Module deaths and the core service's
 * own death both reach the one DeathRecipient through notifyDied, posted to its handler when one
 * is set.
 */
package com.garvirio.lrouter.router_api.os;

import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.core.os.BaseManager;
import com.garvirio.core.os.INativeServiceManager;
import com.garvirio.core.os.utils.ServiceManager;
import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.bus.IEventBus;
import com.garvirio.lrouter.router_api.core.EmptyRouterImpl;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.core.RouterModuleListener;
import com.garvirio.lrouter.router_api.core.RouterProxy;
import com.garvirio.lrouter.router_api.core.RouterUri;
import com.garvirio.lrouter.router_api.util.Debugger;

import java.util.HashMap;
import java.util.Map;

/**
 * This module's link to the core service: it registers the module, finds other modules' binders
 * (native ones through the native service manager), tells of deaths, and follows modules going
 * online and offline on the core service's event bus.
 */
public final class CoreServiceProxy extends BaseManager<IRouterServiceManager> {
    /**
     * Events the core service publishes under a module's name when it registers or unregisters.
     */
    public static final String EVENT_MODULE_ONLINE = "module_online";
    public static final String EVENT_MODULE_OFFLINE = "module_offline";

    private static final String TAG = "CoreServiceProxy";

    /**
     * One proxy for each live module, by router type and module name.
     */
    private final Map<String, RouterProxy> mRouters = new HashMap<>();
    /**
     * Maps each module and listener pair to the binder subscribed for it, so
     * unRegRouterStateListener can give that same observer to unsubscribe; Pair compares both
     * parts with equals, so registering the same pair again replaces the stored observer.
     */
    private final Map<Pair<String, RouterModuleListener>, IEventBus> mObservers = new HashMap<>();
    /**
     * Set by setDeathRecipient and read by notifyDied without a lock.
     */
    private DeathRecipient mDeathRecipient;
    private Handler mDeathHandler;

    /**
     * The instance is created once, on the first getInstance, by class initialization.
     */
    private static class SingletonContainer {
        private static final CoreServiceProxy INSTANCE = new CoreServiceProxy();
    }

    public static CoreServiceProxy getInstance() {
        return SingletonContainer.INSTANCE;
    }

    private CoreServiceProxy() {
        super(TAG);
    }

    @Override
    protected IRouterServiceManager initBinderService() {
        // A null binder means the core service is not published under its name, and null is
        // returned.
        IBinder binder = ServiceManager.getService(IRouterServiceManager.CORE_SERVICE_NAME);
        return binder == null ? null : IRouterServiceManager.Stub.asInterface(binder);
    }

    /**
     * The recipient hears, on the handler's thread, each module's death by its name and the core
     * service's as CORE_SERVICE_NAME.
     */
    public void setDeathRecipient(DeathRecipient deathRecipient, Handler handler) {
        mDeathRecipient = deathRecipient;
        mDeathHandler = handler;
    }

    @Override
    protected void notifyServerOffline() {
        // The core service's own death goes through the same path as module deaths, under
        // CORE_SERVICE_NAME.
        notifyDied(IRouterServiceManager.CORE_SERVICE_NAME);
    }

    private void notifyDied(String module) {
        // Copied to a local so the posted lambda calls the recipient that was set when the death
        // was seen, even if setDeathRecipient runs again.
        final DeathRecipient recipient = mDeathRecipient;
        if (recipient == null) {
            return;
        }
        if (mDeathHandler != null) {
            mDeathHandler.post(() -> recipient.binderDied(module));
        } else {
            recipient.binderDied(module);
        }
    }

    /**
     * False when the core service can't be reached.
     */
    public boolean registerRouter(String module, RouterMap map) {
        IRouterServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager == null) {
            return false;
        }
        try {
            manager.registerRouter(module, map);
            return true;
        } catch (RemoteException e) {
            Debugger.e("[CoreServiceProxy] registerRouter %s: %s", module, e);
            return false;
        }
    }

    /**
     * The proxy of the URI's module; an EmptyRouterImpl when no such module is known.
     */
    @NonNull
    public RouterProxy queryRouter(@NonNull RouterUri uri) {
        final String module = uri.getModule();
        // The key joins router type and module, so a module named "pay" reached under two router
        // types gets two cache entries.
        final String key = uri.getRouterType() + "@" + module;
        synchronized (mRouters) {
            RouterProxy proxy = mRouters.get(key);
            if (proxy != null) {
                // A cached proxy whose binder has died is released and removed, then looked up
                // again below.
                if (proxy.isBinderAlive()) {
                    return proxy;
                }
                proxy.release();
                mRouters.remove(key);
            }
        }
        // The lookup is a remote call and runs outside the lock, so mRouters isn't held across it.
        IBinder binder = queryBinder(uri.getRouterType(), module);
        if (binder == null) {
            Debugger.e("[CoreServiceProxy] no module %s", key);
            // Callers always get an object back; EmptyRouterImpl is returned when no binder is
            // found.
            return new EmptyRouterImpl();
        }
        final RouterProxy proxy = new RouterProxy(binder, module);
        // On death the entry is removed only while it still maps to this proxy, so a newer proxy
        // under the same key stays cached; then the recipient hears the module's name.
        proxy.setDeathRecipient(died -> {
            synchronized (mRouters) {
                mRouters.remove(key, proxy);
            }
            notifyDied(died);
        });
        synchronized (mRouters) {
            mRouters.put(key, proxy);
        }
        return proxy;
    }

    @Nullable
    private IBinder queryBinder(String routerType, String module) {
        try {
            // Native modules are looked up through the native service manager, not through the
            // core service.
            if (RouterUri.NATIVE.equals(routerType)) {
                IBinder manager = ServiceManager.getService(INativeServiceManager.SERVICE_NAME);
                return manager == null ? null : INativeManager.Stub.asInterface(manager).queryRouter(module);
            }
            IRouterServiceManager manager = checkPrepare() ? getBaseManager() : null;
            return manager == null ? null : manager.queryRouter(module);
        } catch (RemoteException e) {
            Debugger.e("[CoreServiceProxy] queryRouter %s: %s", module, e);
            return null;
        }
    }

    /**
     * Subscribes to the module's key on the event bus; false when the core service can't be
     * reached.
     */
    public boolean regRouterStateListener(String module, RouterModuleListener listener) {
        IRouterServiceManager manager = checkPrepare() ? getBaseManager() : null;
        if (manager == null) {
            return false;
        }
        // The observer is stored only after subscribe succeeds, so a failed subscribe leaves no
        // entry behind.
        IEventBus observer = new ModuleStateObserver(listener);
        try {
            manager.subscribe(module, observer, Process.myPid());
        } catch (RemoteException e) {
            Debugger.e("[CoreServiceProxy] subscribe %s: %s", module, e);
            return false;
        }
        synchronized (mObservers) {
            mObservers.put(Pair.create(module, listener), observer);
        }
        return true;
    }

    /**
     * False when the listener was not registered for the module, or the core service can't be
     * reached.
     */
    public boolean unRegRouterStateListener(String module, RouterModuleListener listener) {
        IEventBus observer;
        synchronized (mObservers) {
            // The entry is removed before the remote call, so a failed unsubscribe still drops it
            // here.
            observer = mObservers.remove(Pair.create(module, listener));
        }
        IRouterServiceManager manager = observer != null && checkPrepare() ? getBaseManager() : null;
        if (manager == null) {
            return false;
        }
        try {
            manager.unsubscribe(module, observer);
            return true;
        } catch (RemoteException e) {
            Debugger.e("[CoreServiceProxy] unsubscribe %s: %s", module, e);
            return false;
        }
    }

    /**
     * The core service calls onEvent on this binder; only the online and offline events reach the
     * listener, and other events and null messages are dropped.
     */
    private static final class ModuleStateObserver extends IEventBus.Stub {
        private final RouterModuleListener mListener;

        ModuleStateObserver(RouterModuleListener listener) {
            mListener = listener;
        }

        @Override
        public void onEvent(String key, @Nullable EventMessage message) {
            if (message == null) {
                return;
            }
            if (EVENT_MODULE_ONLINE.equals(message.getEvent())) {
                mListener.notifyModuleOnline(key);
            } else if (EVENT_MODULE_OFFLINE.equals(message.getEvent())) {
                mListener.notifyModuleOffline(key);
            }
        }
    }
}
