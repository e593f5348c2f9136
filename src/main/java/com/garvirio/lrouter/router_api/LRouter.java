/*
 * Static entry point of a module router: a process sets itself up once with initRouter, then calls
 * services by path in this process or in another module, or looks up service objects by interface
 * and key. Every static call goes to the single RouterInter instance, which owns a background
 * HandlerThread, the module name and the root URI handler. A call whose module equals the current
 * module name is resolved here by reflection on a loaded service object; any other module is
 * reached through a RouterProxy obtained from CoreServiceProxy. Builder assembles a RouterUri and
 * a request Bundle and feeds them into the same router methods. A startUri aimed at another module
 * is itself sent as such a call to that module's navigation service.
 */
package com.garvirio.lrouter.router_api;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.lrouter.router_api.common.DefaultRootUriHandler;
import com.garvirio.lrouter.router_api.core.ResultCodes;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.core.RouterModuleListener;
import com.garvirio.lrouter.router_api.core.RouterProxy;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;
import com.garvirio.lrouter.router_api.core.RouterUri;
import com.garvirio.lrouter.router_api.core.uri.RootUriHandler;
import com.garvirio.lrouter.router_api.core.uri.UriRequest;
import com.garvirio.lrouter.router_api.interfaces.IApplication;
import com.garvirio.lrouter.router_api.interfaces.IDumpSys;
import com.garvirio.lrouter.router_api.interfaces.IUriNavigation;
import com.garvirio.lrouter.router_api.os.CoreServiceProxy;
import com.garvirio.lrouter.router_api.os.DeathRecipient;
import com.garvirio.lrouter.router_api.os.IRouterServiceManager;
import com.garvirio.lrouter.router_api.os.RShellCommand;
import com.garvirio.lrouter.router_api.service.IFactory;
import com.garvirio.lrouter.router_api.service.ServiceLoader;
import com.garvirio.lrouter.router_api.util.BundleUtils;
import com.garvirio.lrouter.router_api.util.Debugger;
import com.garvirio.lrouter.router_api.util.LazyInitUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Members are static and keep no state of their own; all routing state lives in the RouterInter
 * singleton.
 */
public final class LRouter {
    /**
     * Bundle key under which a cross-module startUri stores the UriRequest and under which
     * RouterUriNavigation.navigation reads it back.
     */
    public static final String REQUEST_KEY = "uriRequest";
    /**
     * Method name invoked on the remote navigation service, matching
     * RouterUriNavigation.navigation.
     */
    public static final String REQUEST_METHOD = "navigation";
    /**
     * Path under which doInit registers RouterUriNavigation and which a cross-module startUri
     * targets.
     */
    public static final String KEY_URI_NAVIGATION = "/LRouter/UriNavigation";
    /**
     * Path under which doInit registers RouterApplication.
     */
    public static final String KEY_APPLICATION = "/LRouter/IApplication";

    /**
     * init Router Api
     *
     * @param application context
     * @param name        module name
     */
    public static void initRouter(@NonNull Application application, String name) {
        // Must run before any local route or local startUri; an empty or null name falls back to
        // the application's package name.
        RouterInter.getInstance().routerInit(application, name);
    }

    /**
     * 获取指定scheme对应的服务实例
     *
     * @param uri     uri data
     * @param request request.params ： user data
     * @return RouterResponse
     */
    public static RouterResponse router(@NonNull RouterUri uri, @NonNull RouterRequest request) {
        // Blocks the calling thread until either the local reflective call or the proxy call
        // returns.
        return RouterInter.getInstance().syncRoute(uri, request);
    }

    /**
     * async router service note : callback is not main thread
     */
    public static void router(@NonNull RouterUri uri, @NonNull RouterRequest request, @NonNull RouterCallBack routerCallBack) {
        RouterInter.getInstance().asyncRoute(uri, request, routerCallBack);
    }

    public static <I, T extends I> I router(@NonNull String key, IFactory factory) {
        // With no interface class the key alone selects both the loader and the entry.
        return router(null, key, factory);
    }

    public static <I, T extends I> I router(@NonNull String key) {
        return router(null, key);
    }

    /**
     * get router instance by Class
     */
    public static <I, T extends I> I router(@Nullable Class<I> iClazz, @NonNull String key) {
        return router(iClazz, key, null);
    }

    /**
     * get default instance by Class
     */
    @Nullable
    public static <I, T extends I> I router(@Nullable Class<I> iClazz) {
        // Looks up the entry stored under the fixed default-implementation key for this interface.
        return router(iClazz, "/_service_default_impl");
    }



    /**
     * get T object
     *
     * @param iClazz  class type
     * @param key     register key
     * @param factory factory used to create the object
     * @return T object
     */
    @SuppressWarnings("unchecked")
    public static <I, T extends I> I router(@Nullable Class<I> iClazz, @NonNull String key, IFactory factory) {
        Debugger.t("[LRouter] router key:%s class:%s factory:%s", key, iClazz, factory);
        I object;
        // An interface class selects that interface's loader; otherwise ServiceLoader.load
        // receives the key string itself, and the same key then picks the entry.
        if (iClazz != null) {
            object = ServiceLoader.load(iClazz).get(key, factory);
        } else {
            object = ServiceLoader.load(key).get(key, factory);
        }
        if (object != null) {
            return object;
        }
        // A miss is logged and returns null instead of throwing, so callers must check the result.
        Debugger.e("[LRouter] key:%s class:%s factory:%s  not find router", key, iClazz, factory);
        return null;
    }

    public static String getModuleName() {
        return RouterInter.getInstance().getModuleName();
    }

    /**
     * start activity by OpenUri API.
     */
    public static void startUri(UriRequest request) {
        RouterInter.getInstance().startUri(request);
    }

    public static void startUri(Context context, String uri, String module) {
        // The module argument decides whether RouterInter.startUri handles the request here or
        // forwards it.
        UriRequest uriRequest = new UriRequest(context, uri, module);
        startUri(uriRequest);
    }

    /**
     * get all object
     */
    public static <I, T extends I> List<T> getAllServices(Class<I> clazz) {
        // Returns every implementation the loader holds for the interface rather than one keyed
        // entry.
        return ServiceLoader.load(clazz).getAll();
    }

    /**
     * register module dump sys interface
     *
     * @param iDumpSys iDumpSys
     */
    public static void setIDumpSys(IDumpSys iDumpSys) {
        // Stored on RouterMap, the same object that registerRouter hands to the core service.
        RouterMap.getInstance().setIDumpSys(iDumpSys);
    }

    public static void setShellCommand(RShellCommand shellCommand) {
        RouterMap.getInstance().setShellCommand(shellCommand);
    }

    public static void setDeathRecipient(DeathRecipient deathRecipient) {
        // The given recipient hears every binder death after RouterInter has done its own
        // re-registration check.
        RouterInter.getInstance().setDeathRecipient(deathRecipient);
    }

    public static boolean regRouterStateListener(String module, RouterModuleListener iListener) {
        // The result is whatever CoreServiceProxy reports for the registration.
        return RouterInter.getInstance().regRouterStateListener(module, iListener);
    }

    public static boolean unRegRouterStateListener(String module, RouterModuleListener iListener) {
        return RouterInter.getInstance().unRegRouterStateListener(module, iListener);
    }

    /**
     * Singleton behind every static LRouter call; it is also the DeathRecipient given to
     * CoreServiceProxy, so it can re-register after the core service dies.
     */
    private static final class RouterInter implements DeathRecipient {
        /**
         * Created when RouterInter is first used, so the handler thread starts then, even before
         * initRouter has run.
         */
        private static final RouterInter INSTANCE = new RouterInter();

        /**
         * doInit is triggered from routerInit and reads mApplicationContext and mCurPackageName,
         * which routerInit assigns before calling lazyInit.
         */
        private final LazyInitUtils lazyInitUtils = new LazyInitUtils(RouterInter.class.getSimpleName()) {
            @Override
            protected void doInit() {
                mRootHandler = new DefaultRootUriHandler(mApplicationContext);
                // Puts the two built-in services under their fixed keys before the loader and the
                // root handler are initialised.
                ServiceLoader.put(IApplication.class, KEY_APPLICATION, RouterApplication.class, true, false, 0);
                ServiceLoader.put(IUriNavigation.class, KEY_URI_NAVIGATION, RouterUriNavigation.class, true, true, 0);
                RouterMap.getInstance().setPackageName(mCurPackageName);
                ServiceLoader.lazyInit();
                getRootHandler().lazyInit();
                // Registration with the core service happens only when this module has entries in
                // RouterMap.
                if(!RouterMap.getInstance().isEmpty())registerRouter();
            }
        };
        /**
         * Set by routerInit; while empty, checkInit throws on any route that counts as local.
         */
        private String mModuleName;
        @NonNull
        private final HandlerThread mHandlerThread;
        @NonNull
        private final Handler mLRouterHandler;
        private Application mApplicationContext;
        private String mCurPackageName;
        private RootUriHandler mRootHandler;
        private DeathRecipient mDeathRecipient;

        private RouterInter() {
            mHandlerThread = new HandlerThread(RouterInter.class.getSimpleName());
            mHandlerThread.start();
            mLRouterHandler = new Handler(mHandlerThread.getLooper());
            // Registers this object as death recipient at construction time, before initRouter,
            // passing the background handler along.
            CoreServiceProxy.getInstance().setDeathRecipient(this,mLRouterHandler);
        }

        /**
         * On a false result from the core service it reposts itself on the router thread 500 ms
         * later, and keeps retrying this way until a registration succeeds, with no limit on
         * attempts.
         */
        private void registerRouter(){
            if(!CoreServiceProxy.getInstance().registerRouter(mModuleName, RouterMap.getInstance())){
                mLRouterHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerRouter();
                    }
                },500);
            }
        }

        public String getCurPackageName() {
            return mCurPackageName;
        }

        public Context getApplicationContext() {
            return mApplicationContext;
        }

        public String getModuleName() {
            return mModuleName;
        }

        /**
         * Local requests are handled directly; others are forwarded to the
         * target module's navigation service.
         */
        private void startUri(UriRequest uriRequest) {
            Debugger.t("[RouterInter] startUri %s", uriRequest);
            // Before init, a request with a null module matches the null module name, counts as
            // local and then fails in checkInit.
            if (isLocalUri(uriRequest)) {
                getRootHandler().startUri(uriRequest);
            } else {
                // Wraps the request under REQUEST_KEY and calls the navigation method at
                // KEY_URI_NAVIGATION in the target module synchronously; there RouterUriNavigation
                // calls startUri again and the module now matches.
                RouterResponse response = new LRouter.Builder()
                        .setRouterPath(KEY_URI_NAVIGATION)
                        .setRequest(REQUEST_KEY, uriRequest)
                        .setMethod(REQUEST_METHOD)
                        .setModuleName(uriRequest.getModule())
                        .call();
                // A failed forward is only logged; the caller receives nothing.
                if (!response.getCallResult()) {
                    Debugger.e("[RouterInter] navigation call error %s", response.getCallResultMessage());
                }
            }
        }

        private synchronized void routerInit(@NonNull final Application application, String name) {
            mModuleName = name;
            // Example: initRouter(app, "") gives the module name app.getPackageName(), while the
            // log line below still prints the raw empty name.
            if(TextUtils.isEmpty(name))mModuleName = application.getPackageName();
            Debugger.i("[RouterInter] routerInit:"+name);
            mApplicationContext = application;
            mCurPackageName = application.getPackageName();
            // Runs last so doInit sees the context and package name assigned above.
            lazyInitUtils.lazyInit();
        }

        private RootUriHandler getRootHandler() {
            // mRootHandler is assigned only inside doInit, so local URI handling throws until init
            // has run.
            if (mRootHandler == null) {
                throw new RuntimeException("请先调用init初始化UriRouter");
            }
            return mRootHandler;
        }

        private void checkInit() {
            if (TextUtils.isEmpty(mModuleName)) {
                throw new UnsupportedOperationException("LRouter need init, Pls call Init Api.");
            }
        }

        private boolean isLocalUri(@NonNull UriRequest uriRequest) {
            // TextUtils.equals treats two nulls as equal, so an unset module on both sides counts
            // as local.
            boolean isLocal = TextUtils.equals(mModuleName, uriRequest.getModule());
            if (isLocal) {
                checkInit();
            }
            return isLocal;
        }

        private boolean isLocalUri(@NonNull RouterUri uri) {
            boolean isLocal = TextUtils.equals(mModuleName, uri.getModule());
            if (isLocal) {
                checkInit();
            }
            return isLocal;
        }

        public void setDeathRecipient(DeathRecipient deathRecipient) {
            this.mDeathRecipient = deathRecipient;
        }

        @Override
        public void binderDied(String module) {
            // Only the core service's death triggers re-registration, and only when this module
            // has routes; every death, whatever the module, is then passed to the recipient set
            // through setDeathRecipient.
            if(IRouterServiceManager.CORE_SERVICE_NAME.equals(module) && !RouterMap.getInstance().isEmpty()) {
                registerRouter();
            }

            if(mDeathRecipient != null) {
                mDeathRecipient.binderDied(module);
            }
        }

        public boolean regRouterStateListener(String module, RouterModuleListener iListener) {
            return CoreServiceProxy.getInstance().regRouterStateListener(module, iListener);
        }

        public boolean unRegRouterStateListener(String module, RouterModuleListener iListener) {
            return CoreServiceProxy.getInstance().unRegRouterStateListener(module, iListener);
        }

        @Nullable
        private RouterResponse callMethod(@NonNull RouterUri uri, RouterRequest request) {
            RouterResponse response = new RouterResponse();
            Debugger.t("[RouterInter] callMethod request:" + request);
            Object object = null;
            try {
                String servicesPath = uri.getRouterPath();
                // A lookup exception is not fatal: its text is kept as the message and the second
                // lookup below still runs.
                object = ServiceLoader.load(servicesPath).get(servicesPath);
            } catch (Exception e) {
                Debugger.t("[RouterInter] callMethod Exception:" + e.getMessage());
                response.setCallResultMessage(e.toString());
            }

            if (object == null) {
                // The second try drops the first character, so "/user/info" becomes "user/info"
                // and services keyed without the leading slash are found; an empty path throws
                // StringIndexOutOfBoundsException here, which is caught and kept as the message.
                try {
                    String servicesPath = uri.getRouterPath();
                    String servicesPath2 = servicesPath.substring(1);
                    object = ServiceLoader.load(servicesPath2).get(servicesPath2);
                } catch (Exception e) {
                    Debugger.t("[RouterInter] callMethod Exception:" + e.getMessage());
                    response.setCallResultMessage(e.toString());
                }
            }

            if (object != null) {
                Method method;
                try {
                    // Sees only methods declared on the concrete class with exactly one
                    // RouterRequest parameter; setAccessible lets private ones be invoked.
                    method = object.getClass().getDeclaredMethod(uri.getMethod(), RouterRequest.class);
                    method.setAccessible(true);
                    // The target method must return a RouterResponse; any other return type ends
                    // in a ClassCastException, and null in a NullPointerException, caught below.
                    response = Objects.requireNonNull((RouterResponse) (method.invoke(object, request)));
                    // The returned object is the service's own response, not the one created
                    // above; its message is cleared and the URI attached.
                    response.setCallResultMessage("");
                    response.setRouterUri(uri);
                    response.setCallResult(true);
                    Debugger.t("[RouterInter] callMethod result:" + response);
                    return response;
                } catch (Exception e) {
                    response.setCallResultMessage(e.toString());
                    // Fallback for public methods inherited from a superclass, which
                    // getDeclaredMethod does not see. A method that was found and ran is not run
                    // again. The message from the first failure is overwritten if this attempt
                    // also fails.
                    try {
                        if (!(e instanceof NoSuchMethodException)) throw e;
                        method = object.getClass().getMethod(uri.getMethod(), RouterRequest.class);
                        method.setAccessible(true);
                        response = Objects.requireNonNull((RouterResponse) (method.invoke(object, request)));
                        response.setCallResultMessage("");
                        response.setRouterUri(uri);
                        response.setCallResult(true);
                        Debugger.t("[RouterInter] callMethod result:" + response);
                        return response;
                    } catch (Exception exception) {
                        // Only the message records the failure here; no result code is set, unlike
                        // the not-found branch below.
                        response.setCallResultMessage(exception.toString());
                    }
                }
            } else {
                Debugger.e("[RouterInter] callMethod not find Method: " + request);
                // A message left by a lookup exception is kept; the generic text is used only when
                // none was recorded.
                if (TextUtils.isEmpty(response.getCallResultMessage())) {
                    response.setCallResultMessage("callMethod not find Method: " + request);
                }
                response.setCallResultCode(ResultCodes.NOT_FIND_METHOD);
                response.setCallResult(false);
            }
            Debugger.t("[RouterInter] callMethod result:" + response);
            return response;
        }

        private RouterResponse syncRoute(@NonNull RouterUri uri, @NonNull RouterRequest request) {
            Debugger.t("[RouterInter] syncRoute uri:" + uri + "  request:" + request);
            if (isLocalUri(uri)) {
                return callMethod(uri, request);
            } else {
                // queryRouter picks the proxy for the URI's module and the call runs through it on
                // the caller's thread.
                RouterProxy routerProxy = CoreServiceProxy.getInstance().queryRouter(uri);
                return routerProxy.syncRoute(uri, request);
            }
        }


        private void asyncRoute(@NonNull RouterUri uri, @NonNull RouterRequest request, @NonNull RouterCallBack routerCallBack) {
            Debugger.t("[RouterInter] asyncRoute uri:" + uri + "  request:" + request);
            if (isLocalUri(uri)) {
                // Local work is posted to the router thread and goes back through LRouter.router,
                // so the callback runs on that thread, not the caller's.
                mLRouterHandler.post(() -> {
                    RouterResponse response = router(uri, request);
                    routerCallBack.callback(uri.toString(), response);
                });
            } else {
                RouterProxy routerProxy = CoreServiceProxy.getInstance().queryRouter(uri);
                // The router handler is passed to the proxy together with the callback.
                routerProxy.asyncRoute(uri, request, routerCallBack, mLRouterHandler);
            }
        }

        @NonNull
        private static RouterInter getInstance() {
            return INSTANCE;
        }

        /**
         * 路由模块提供应用级别的服务，ls:获取Context。
         */
        public static class RouterApplication implements IApplication {

            @Override
            public Context getApplicationContext() {
                // Values are read from the singleton at call time, so they are null until
                // initRouter has run.
                return RouterInter.getInstance().getApplicationContext();
            }

            @Override
            public String getPackageName() {
                return RouterInter.getInstance().getCurPackageName();
            }

            @Override
            public String getModuleName() {
                return RouterInter.getInstance().getModuleName();
            }
        }

        public static class RouterUriNavigation implements IUriNavigation {
            @Override
            public RouterResponse navigation(RouterRequest request) {
                // Casts the REQUEST_KEY parameter back to UriRequest; LRouter.startUri then
                // handles it here because its module matches this process's module.
                UriRequest uriRequest = (UriRequest) request.getParamsObject(REQUEST_KEY);
                LRouter.startUri(uriRequest);
                RouterResponse response = new RouterResponse();
                // Reports true under KEY_RESULT whatever startUri did with the request.
                response.putResultObject(RouterResponse.KEY_RESULT, true);
                return response;
            }
        }
    }

    /**
     * Each call builds a fresh RouterUri and RouterRequest from the current fields, so one Builder
     * can be called repeatedly and keeps its values between calls.
     */
    public static final class Builder {
        @NonNull
        private Map<String, String> parameters = new HashMap<>();
        /**
         * The scheme defaults to the router's own scheme unless setScheme replaces it.
         */
        private String scheme = RouterUri.LROUTER_SCHEME;
        private String packageName;
        private String module;
        private String path;
        private String routerType;

        private final Bundle requestBundle;

        public Builder() {
            requestBundle = new Bundle();
        }

        @NonNull
        public Builder setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        @NonNull
        public Builder setRouterPath(String routerPath) {
            this.path = routerPath;
            return this;
        }

        @NonNull
        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        @NonNull
        public Builder setModuleName(String module) {
            this.module = module;
            return this;
        }

        @NonNull
        public Builder setUriParameters(String key, String value) {
            // Entries become URI query parameters; a repeated key keeps only the last value.
            parameters.put(key, value);
            return this;
        }

        @NonNull
        public Builder setMethodVersion(String version) {
            // The version travels as a URI parameter under RouterUri.KEY_VERSION, so
            // setUriParameters with that key replaces it.
            parameters.put(RouterUri.KEY_VERSION, version);
            return this;
        }

        @NonNull
        public Builder setMethod(String method) {
            // The method name travels as a URI parameter under RouterUri.KEY_METHOD, so
            // setUriParameters with that key replaces it.
            parameters.put(RouterUri.KEY_METHOD, method);
            return this;
        }

        public Builder setRequestAll(Bundle bundle) {
            // Merges into the request bundle; keys already present are overwritten by the incoming
            // bundle.
            requestBundle.putAll(bundle);
            return this;
        }

        public Builder setRequest(@Nullable String key, @Nullable Object value) {
            // BundleUtils.bundlePut decides how the value is stored in the request bundle.
            BundleUtils.bundlePut(requestBundle, key, value);
            return this;
        }

        public Builder setRouterType(String routerType) {
            this.routerType = routerType;
            return this;
        }

        public RouterResponse call() {
            RouterUri routerUri = new RouterUri.Builder()
                    .setPath(path)
                    .setParameters(parameters)
                    .setPackageName(packageName)
                    .setScheme(scheme)
                    .setModule(module)
                    .setRouterType(routerType)
                    .build();
            RouterRequest request = new RouterRequest(routerUri);
            if (requestBundle != null) request.setParamsBundle(requestBundle);
            // Goes through the static router, so whether the call runs locally or through a proxy
            // is decided there from the module.
            return LRouter.router(routerUri, request);
        }

        public void call(RouterCallBack callBack) {
            RouterUri routerUri = new RouterUri.Builder()
                    .setPath(path)
                    .setParameters(parameters)
                    .setPackageName(packageName)
                    .setScheme(scheme)
                    .setModule(module)
                    .setRouterType(routerType)
                    .build();
            RouterRequest request = new RouterRequest(routerUri);
            if (requestBundle != null) request.setParamsBundle(requestBundle);
            // The callback is invoked off the caller's thread; for local routes it runs on the
            // router thread.
            LRouter.router(routerUri, request, callBack);
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "scheme='" + scheme + '\'' +
                    ", parameters=" + parameters +
                    ", packageName='" + packageName + '\'' +
                    ", module='" + module + '\'' +
                    ", path='" + path + '\'' +
                    ", routerType='" + routerType + '\'' +
                    ", requestBundle=" + requestBundle +
                    '}';
        }
    }

    public interface RouterCallBack {
        /**
         * For local routes, uri is the RouterUri's toString value.
         */
        void callback(String uri, RouterResponse response);
    }


}
