/*
 * Singleton facade for Ethernet queries and IP settings, backed by the network service proxy. Each
 * method fetches ILamyNetworkServiceProxy.getInstance() afresh and forwards its arguments
 * unchanged. On any exception it prints the stack trace and returns a fallback: null for arrays
 * and objects, false for booleans. A caller therefore can't tell a failed call from a genuine
 * false or null result. The action and extra strings are declared here, but no method in this
 * class reads them.
 */
package com.garvirio.sdk.net;

public class LamyEthernetManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final LamyEthernetManager INSTANCE = new LamyEthernetManager();

    /**
     * These are compile-time constants and get inlined into code that uses them, so changing a
     * value needs that code rebuilt.
     */
    public static final String EXTRA_CONNECT = "connect";
    public static final String EXTRA_NET_INFO = "net_info";
    public static final String EXTRA_LINK_STATE = "link_state";
    public static final String EXTRA_INTERFACE = "iface_name";
    public static final String ACTION_CONNECT_CHANGE ="com.garvirio.sdk.net.ethernet.connect_change";
    public static final String ACTION_LINK_STATE_CHANGE =  "com.garvirio.sdk.net.ethernet.link_state_change";

    public static LamyEthernetManager getInstance() {
        return INSTANCE;
    }

    /**
     * 获取可用的以太网设备
     */
    public String[] getAvailableInterfaceName(){
        try {
            return ILamyNetworkServiceProxy.getInstance().getAvailableInterfaceName();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Reached only when the proxy call threw, though a null can also come straight from the
        // proxy on the line above.
        return null;
    }

    /**
     * 以太网设备是否可用
     */
    public boolean isAvailable(String ifaceName){
        try {
            return ILamyNetworkServiceProxy.getInstance().isAvailable(ifaceName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 以太网是否已连接
     */
    public boolean isConnected(String ifaceName){
        try {
            return ILamyNetworkServiceProxy.getInstance().isConnected(ifaceName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 以太网配置IP信息
     * @param config IP配置信息
     */
    public boolean setIpConfiguration(String ifaceName, LamyIpConfiguration config){
        try {
            return ILamyNetworkServiceProxy.getInstance().setIpConfiguration(ifaceName, config);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // False here means the call threw; a false from the proxy itself is returned on the line
        // above.
        return false;
    }

    /**
     *获取以太网IP信息
     */
    public LamyIpConfiguration getIpConfiguration(String ifaceName){
        try {
            return ILamyNetworkServiceProxy.getInstance().getIpConfiguration(ifaceName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取网络信息
     */
    public LamyNetworkInfo getNetworkInfo(String ifaceName){
        try {
            return ILamyNetworkServiceProxy.getInstance().getNetworkInfo(ifaceName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 获取以太网Mac地址
     */
    public String getMacAddress(String ifaceName){
        try {
            return ILamyNetworkServiceProxy.getInstance().getMacAddress(ifaceName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
}
