/*
 * Local callback for the end of a request; failure also gets a result code.
 */
package com.garvirio.lrouter.router_api.core.uri;

import androidx.annotation.NonNull;

/**
 * 跳转完成回调，失败时提供结果码
 */
public interface OnCompleteListener extends UriResult {

    void onSuccess(@NonNull UriRequest request);

    void onError(@NonNull UriRequest request, int resultCode);

}
