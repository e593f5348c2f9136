/*
 * Interceptor callback: onNext continues the request, onComplete ends it with a code.
 */
package com.garvirio.lrouter.router_api.core.uri;

/**
 * URL跳转状态回调
 *
 */
public interface UriCallback extends UriResult {
    void onNext();

    void onComplete(int resultCode);
}
