/*
 * Hook that receives a request and reports its decision through the given UriCallback.
 */
package com.garvirio.lrouter.router_api.core.uri;

import androidx.annotation.NonNull;

/**
 * URI跳转拦截器
 *
 */
public interface UriInterceptor {
    void intercept(@NonNull UriRequest request, @NonNull UriCallback callback);
}
