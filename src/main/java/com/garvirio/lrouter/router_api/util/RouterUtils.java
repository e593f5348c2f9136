package com.garvirio.lrouter.router_api.util;

import android.net.Uri;

/**
 * URI helpers of the router.
 */
public final class RouterUtils {

    private RouterUtils() {
    }

    /**
     * "scheme://host" of the URI, an absent part left empty.
     */
    public static String schemeHost(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return (scheme == null ? "" : scheme) + "://" + (host == null ? "" : host);
    }
}
