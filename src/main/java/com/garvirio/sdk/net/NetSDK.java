/*
 * Declares one shared string constant, ROUTER_MODULE, and no methods.
 */
package com.garvirio.sdk.net;

public interface NetSDK {

    String ROUTER_MODULE = "Router_net";

}
