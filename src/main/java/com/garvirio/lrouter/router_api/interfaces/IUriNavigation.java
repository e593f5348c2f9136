package com.garvirio.lrouter.router_api.interfaces;

import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;

/**
 * The router's built-in navigation service, at LRouter.KEY_URI_NAVIGATION: other modules send it
 * the URIs that this module opens.
 */
public interface IUriNavigation {

    RouterResponse navigation(RouterRequest request);
}
