package com.garvirio.lrouter.router_api.service;

import androidx.annotation.NonNull;

import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.util.Debugger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The services of this module, one loader for each interface, each service under a key. A key
 * names one service across all interfaces.
 */
public class ServiceLoader<I> {

    private static final Map<Class<?>, ServiceLoader<?>> LOADERS = new HashMap<>();
    /**
     * Each key maps to the loader it was last put into; putting it under a second interface
     * repoints the key, and the first loader keeps its entry.
     */
    private static final Map<String, ServiceLoader<?>> KEYS = new HashMap<>();
    /**
     * put never adds to it, so it stays empty for whatever type load casts it to: get gives null,
     * getAll an empty list.
     */
    private static final ServiceLoader<Object> EMPTY = new ServiceLoader<>("empty");

    private final String mName;
    private final Map<String, ServiceImpl> mImpls = new HashMap<>();

    private ServiceLoader(String name) {
        mName = name;
    }

    /**
     * Puts implClass under key for interfaceClass. A singleton is created once and shared; an
     * exported key is put into RouterMap by lazyInit, so other modules can call it; getAll gives
     * higher priorities first.
     */
    public static synchronized <I> void put(@NonNull Class<I> interfaceClass, @NonNull String key,
                                            @NonNull Class<? extends I> implClass, boolean singleton,
                                            boolean exported, int priority) {
        ServiceLoader<?> loader = LOADERS.get(interfaceClass);
        if (loader == null) {
            loader = new ServiceLoader<>(interfaceClass.getName());
            LOADERS.put(interfaceClass, loader);
        }
        // The same key under the same interface replaces the earlier entry.
        loader.mImpls.put(key, new ServiceImpl(key, implClass, singleton, exported, priority));
        KEYS.put(key, loader);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static synchronized <I> ServiceLoader<I> load(Class<I> interfaceClass) {
        ServiceLoader<I> loader = (ServiceLoader<I>) LOADERS.get(interfaceClass);
        return loader != null ? loader : (ServiceLoader<I>) EMPTY;
    }

    /**
     * The loader of the interface whose service is under key; an empty loader when none is.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public static synchronized <I> ServiceLoader<I> load(String key) {
        ServiceLoader<I> loader = (ServiceLoader<I>) KEYS.get(key);
        return loader != null ? loader : (ServiceLoader<I>) EMPTY;
    }

    /**
     * Puts every exported key into RouterMap.
     */
    public static synchronized void lazyInit() {
        for (ServiceLoader<?> loader : LOADERS.values()) {
            for (ServiceImpl impl : loader.mImpls.values()) {
                if (impl.exported) {
                    RouterMap.getInstance().putRouter(impl.key);
                }
            }
        }
    }

    public <T extends I> T get(String key) {
        return get(key, null);
    }

    /**
     * The service under key, or null; the factory, when given, creates it in place of its
     * no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    public <T extends I> T get(String key, IFactory factory) {
        ServiceImpl impl;
        // The class lock guards only the maps; creating the instance is locked per entry in
        // getInstance.
        synchronized (ServiceLoader.class) {
            impl = mImpls.get(key);
        }
        return impl == null ? null : (T) impl.getInstance(factory);
    }

    /**
     * Every service of the interface, higher priorities first.
     */
    @SuppressWarnings("unchecked")
    public <T extends I> List<T> getAll() {
        List<ServiceImpl> impls;
        synchronized (ServiceLoader.class) {
            impls = new ArrayList<>(mImpls.values());
        }
        // Descending priority, e.g. 10, 0, -5. Integer.compare avoids the overflow of b - a; equal
        // priorities keep the HashMap's unspecified order.
        Collections.sort(impls, (a, b) -> Integer.compare(b.priority, a.priority));
        List<T> services = new ArrayList<>();
        for (ServiceImpl impl : impls) {
            // A service that failed to be created is left out.
            Object service = impl.getInstance(null);
            if (service != null) {
                services.add((T) service);
            }
        }
        return services;
    }

    @Override
    public String toString() {
        return "ServiceLoader (" + mName + ")";
    }

    private static final class ServiceImpl {
        final String key;
        final Class<?> implClass;
        final boolean singleton;
        final boolean exported;
        final int priority;
        private Object mInstance;

        ServiceImpl(String key, Class<?> implClass, boolean singleton, boolean exported, int priority) {
            this.key = key;
            this.implClass = implClass;
            this.singleton = singleton;
            this.exported = exported;
            this.priority = priority;
        }

        synchronized Object getInstance(IFactory factory) {
            // A singleton is created once and cached, else each call builds a new instance; the
            // first successful factory decides the singleton and later factories go unused.
            if (singleton && mInstance != null) {
                return mInstance;
            }
            Object instance = null;
            try {
                if (factory != null) {
                    instance = factory.create(implClass);
                } else {
                    Constructor<?> constructor = implClass.getDeclaredConstructor();
                    // Lets a private no-argument constructor be used.
                    constructor.setAccessible(true);
                    instance = constructor.newInstance();
                }
            } catch (Exception e) {
                // If Debugger.fatal returns, null is given, and a singleton is tried again on the
                // next call.
                Debugger.fatal(e);
            }
            if (singleton) {
                mInstance = instance;
            }
            return instance;
        }
    }
}
