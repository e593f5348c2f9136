// Stand-in for the device's network module "Router_net"; see README.md.
package com.garvirio.stubs;

import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.garvirio.core.os.binder.ShellCallback;
import com.garvirio.lrouter.router_api.core.ICallRouter;
import com.garvirio.lrouter.router_api.core.IRouterCallback;
import com.garvirio.lrouter.router_api.core.ResultCodes;
import com.garvirio.lrouter.router_api.core.RouterRequest;
import com.garvirio.lrouter.router_api.core.RouterResponse;
import com.garvirio.lrouter.router_api.core.RouterUri;
import com.garvirio.sdk.net.ILamyNetworkServiceProxy;
import com.garvirio.sdk.net.LamyEthernetManager;
import com.garvirio.sdk.net.LamyIpConfiguration;
import com.garvirio.sdk.net.LamyNetworkInfo;
import com.garvirio.sdk.net.NetSDK;

import java.io.FileDescriptor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's network module "Router_net": it answers the Ethernet calls from this
 * machine's interfaces (java.net.NetworkInterface) and keeps the IP configuration set for each.
 */
public class NetworkModule extends ICallRouter.Stub {

    private final Map<String, LamyIpConfiguration> mConfigurations = new HashMap<>();

    /**
     * Starts the module and registers it with the core service.
     */
    public static NetworkModule start(CoreService coreService) {
        NetworkModule module = new NetworkModule();
        coreService.registerRouter(NetSDK.ROUTER_MODULE, module);
        return module;
    }

    @Override
    public RouterResponse syncRoute(String uri, RouterRequest request) {
        RouterUri routerUri = new RouterUri(uri);
        RouterResponse response = new RouterResponse(routerUri);
        String iface = request.getParamsBundle().getString(LamyEthernetManager.EXTRA_INTERFACE);
        try {
            Object result = answer(routerUri, iface, request);
            response.putResultObject(RouterResponse.KEY_RESULT, result);
            response.setCallResult(true);
        } catch (SocketException | UnsupportedOperationException e) {
            response.setCallResult(false);
            response.setCallResultCode(ResultCodes.NOT_FIND_METHOD);
            response.setCallResultMessage(e.toString());
        }
        return response;
    }

    private Object answer(RouterUri uri, String iface, RouterRequest request) throws SocketException {
        if (!ILamyNetworkServiceProxy.ROUTER_PATH.equals(uri.getRouterPath())) {
            throw new UnsupportedOperationException("no service " + uri.getRouterPath());
        }
        String method = uri.getMethod();
        if ("getAvailableInterfaceName".equals(method)) {
            List<String> names = new ArrayList<>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                names.add(ni.getName());
            }
            return names.toArray(new String[0]);
        }
        NetworkInterface ni = TextUtils.isEmpty(iface) ? null : NetworkInterface.getByName(iface);
        switch (method) {
            case "isAvailable":
                return ni != null;
            case "isConnected":
                return ni != null && ni.isUp();
            case "getMacAddress":
                return ni == null ? null : macAddress(ni.getHardwareAddress());
            case "getNetworkInfo":
                return ni == null ? null : networkInfo(ni);
            case "setIpConfiguration":
                if (ni == null) {
                    return false;
                }
                synchronized (mConfigurations) {
                    mConfigurations.put(iface, (LamyIpConfiguration) request.getParamsObject(
                            ILamyNetworkServiceProxy.EXTRA_IP_CONFIGURATION));
                }
                return true;
            case "getIpConfiguration":
                if (ni == null) {
                    return null;
                }
                synchronized (mConfigurations) {
                    LamyIpConfiguration config = mConfigurations.get(iface);
                    return config != null ? config : new LamyIpConfiguration(LamyIpConfiguration.LamyIpMode.DHCP, null);
                }
            default:
                throw new UnsupportedOperationException("no method " + method);
        }
    }

    private static String macAddress(byte[] address) {
        if (address == null || address.length == 0) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02x", b & 0xff));
        }
        return mac.toString();
    }

    private static LamyNetworkInfo networkInfo(NetworkInterface ni) {
        LamyNetworkInfo info = new LamyNetworkInfo();
        info.type = ConnectivityManager.TYPE_ETHERNET;
        for (InterfaceAddress address : ni.getInterfaceAddresses()) {
            if (address.getAddress() instanceof Inet4Address && info.ipAddress == null) {
                info.ipAddress = address.getAddress().getHostAddress();
                int mask = address.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - address.getNetworkPrefixLength());
                info.netmask = (mask >>> 24) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
            } else if (address.getAddress() instanceof Inet6Address && info.ip6Address == null) {
                info.ip6Address = address.getAddress().getHostAddress();
                info.length = address.getNetworkPrefixLength();
            }
        }
        return info;
    }

    @Override
    public void asyncRoute(String uri, RouterRequest request, IRouterCallback callback) throws RemoteException {
        callback.callback(uri, syncRoute(uri, request));
    }

    @Override
    public boolean shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                                ShellCallback callback, ResultReceiver resultReceiver) {
        if (resultReceiver != null) {
            resultReceiver.send(-1, null);
        }
        return true;
    }
}
