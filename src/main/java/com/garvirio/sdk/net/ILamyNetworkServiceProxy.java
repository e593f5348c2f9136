package com.garvirio.sdk.net;

import android.os.RemoteException;

import com.garvirio.core.os.LamyServiceManager;
import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.core.RouterResponse;

/**
 * Reaches the device's network module through LRouter: each call is routed to the module
 * NetSDK.ROUTER_MODULE, the interface name under LamyEthernetManager.EXTRA_INTERFACE, and the
 * answer comes back under RouterResponse.KEY_RESULT.
 */
public final class ILamyNetworkServiceProxy {
    /**
     * Path of the Ethernet service in the network module.
     */
    public static final String ROUTER_PATH = "/" + LamyServiceManager.LAMY_ETHERNET_SERVICE;
    /**
     * Request key of the configuration that setIpConfiguration sends.
     */
    public static final String EXTRA_IP_CONFIGURATION = "ip_configuration";

    /**
     * Holds no state; every call builds its own request.
     */
    private static final ILamyNetworkServiceProxy INSTANCE = new ILamyNetworkServiceProxy();

    public static ILamyNetworkServiceProxy getInstance() {
        return INSTANCE;
    }

    private ILamyNetworkServiceProxy() {
    }

    public String[] getAvailableInterfaceName() throws RemoteException {
        // The only call sent without an interface name.
        return (String[]) call("getAvailableInterfaceName", new LRouter.Builder());
    }

    public boolean isAvailable(String ifaceName) throws RemoteException {
        // Unboxing throws NullPointerException when the answer has no result, and
        // ClassCastException when the result isn't a Boolean.
        return (Boolean) call("isAvailable", withInterface(ifaceName));
    }

    public boolean isConnected(String ifaceName) throws RemoteException {
        return (Boolean) call("isConnected", withInterface(ifaceName));
    }

    public boolean setIpConfiguration(String ifaceName, LamyIpConfiguration config) throws RemoteException {
        return (Boolean) call("setIpConfiguration",
                withInterface(ifaceName).setRequest(EXTRA_IP_CONFIGURATION, config));
    }

    public LamyIpConfiguration getIpConfiguration(String ifaceName) throws RemoteException {
        return (LamyIpConfiguration) call("getIpConfiguration", withInterface(ifaceName));
    }

    public LamyNetworkInfo getNetworkInfo(String ifaceName) throws RemoteException {
        return (LamyNetworkInfo) call("getNetworkInfo", withInterface(ifaceName));
    }

    public String getMacAddress(String ifaceName) throws RemoteException {
        return (String) call("getMacAddress", withInterface(ifaceName));
    }

    private static LRouter.Builder withInterface(String ifaceName) {
        // A null ifaceName is put into the request as it is.
        return new LRouter.Builder().setRequest(LamyEthernetManager.EXTRA_INTERFACE, ifaceName);
    }

    /**
     * Throws when the network module can't be reached or fails the call.
     */
    private static Object call(String method, LRouter.Builder builder) throws RemoteException {
        RouterResponse response = builder.setModuleName(NetSDK.ROUTER_MODULE)
                .setRouterPath(ROUTER_PATH)
                .setMethod(method)
                .call();
        // A failed route surfaces as RemoteException with "code: message", the same checked
        // exception a direct binder call would throw.
        if (!response.getCallResult()) {
            throw new RemoteException(response.getCallResultCode() + ": " + response.getCallResultMessage());
        }
        return response.getResultObject(RouterResponse.KEY_RESULT);
    }
}
