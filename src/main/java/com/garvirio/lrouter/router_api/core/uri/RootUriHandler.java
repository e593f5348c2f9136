package com.garvirio.lrouter.router_api.core.uri;

import androidx.annotation.NonNull;

import com.garvirio.lrouter.router_api.service.ServiceLoader;
import com.garvirio.lrouter.router_api.util.Debugger;
import com.garvirio.lrouter.router_api.util.LazyInitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the URIs of this module: the UriInterceptor services run first, in priority order, then
 * handle opens the page. The result code is set on the request and told to its
 * OnCompleteListener.
 */
public abstract class RootUriHandler {

    /**
     * Filled only by lazyInit; before it runs, startUri goes straight from intercept to handle.
     */
    private final List<UriInterceptor> mInterceptors = new ArrayList<>();

    private final LazyInitUtils mLazyInitUtils = new LazyInitUtils(RootUriHandler.class.getSimpleName()) {
        @Override
        protected void doInit() {
            List<UriInterceptor> interceptors = ServiceLoader.load(UriInterceptor.class).getAll();
            mInterceptors.addAll(interceptors);
        }
    };

    /**
     * Loads the UriInterceptor services put with ServiceLoader, once.
     */
    public void lazyInit() {
        mLazyInitUtils.lazyInit();
    }

    /**
     * An empty URI ends at once in CODE_BAD_REQUEST.
     */
    public void startUri(@NonNull UriRequest request) {
        Debugger.t("[RootUriHandler] startUri %s", request);
        if (request.isUriEmpty()) {
            complete(request, UriResult.CODE_BAD_REQUEST);
        } else if (request.isSkipInterceptors()) {
            complete(request, handle(request));
        } else {
            intercept(request, 0);
        }
    }

    private void intercept(@NonNull UriRequest request, int index) {
        // Past the last interceptor, the page is opened by handle.
        if (index >= mInterceptors.size()) {
            complete(request, handle(request));
            return;
        }
        // Each interceptor must call onNext or onComplete once, now or later; calling neither
        // leaves the request without a result.
        mInterceptors.get(index).intercept(request, new UriCallback() {
            @Override
            public void onNext() {
                intercept(request, index + 1);
            }

            @Override
            public void onComplete(int resultCode) {
                complete(request, resultCode);
            }
        });
    }

    /**
     * Opens the page of the request and returns a UriResult code.
     */
    protected abstract int handle(@NonNull UriRequest request);

    private void complete(@NonNull UriRequest request, int resultCode) {
        // The code is stored first, so a listener reading it from the request sees this result.
        request.setResultCode(resultCode);
        OnCompleteListener listener = request.getOnCompleteListener();
        // Without a listener the result is only kept on the request.
        if (listener == null) {
            return;
        }
        if (resultCode == UriResult.CODE_SUCCESS) {
            listener.onSuccess(request);
        } else {
            listener.onError(request, resultCode);
        }
    }
}
