package com.garvirio.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.garvirio.RemoteBinder;
import com.garvirio.stubs.CoreService;
import com.garvirio.stubs.NetworkModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LamyEthernetManagerTest {

    @Test
    public void reachesTheNetworkModuleOnceItIsThere() throws Exception {
        // The same singleton is queried before and after the module starts, so it has to reach the
        // module at call time.
        LamyEthernetManager manager = LamyEthernetManager.getInstance();
        CoreService coreService = CoreService.start();
        assertNull(manager.getAvailableInterfaceName());
        assertFalse(manager.isAvailable("lo"));
        assertNull(manager.getNetworkInfo("lo"));

        NetworkModule.start(coreService);
        List<String> names = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            names.add(ni.getName());
            assertTrue(manager.isAvailable(ni.getName()));
            // An interface counts as connected exactly when java.net reports it up.
            assertEquals(ni.isUp(), manager.isConnected(ni.getName()));
            // Both sides must format the hardware address the same way: colon-joined lowercase hex
            // pairs, or null when there is none.
            assertEquals(mac(ni.getHardwareAddress()), manager.getMacAddress(ni.getName()));
            assertEquals(ipv4(ni), manager.getNetworkInfo(ni.getName()).ipAddress);
        }
        // The names must come back in java.net's enumeration order.
        assertEquals(names, Arrays.asList(manager.getAvailableInterfaceName()));
        assertFalse(manager.isAvailable("nope0"));
        assertFalse(manager.isConnected("nope0"));
        assertNull(manager.getNetworkInfo("nope0"));

        LamyIpConfiguration config = staticConfig();
        assertTrue(manager.setIpConfiguration(names.get(0), config));
        assertEquals(config, manager.getIpConfiguration(names.get(0)));
        // An interface unknown to java.net is refused with false.
        assertFalse(manager.setIpConfiguration("nope0", config));
    }

    @Test
    public void configurationAndInfoComeBackEqualFromAParcel() {
        LamyIpConfiguration config = staticConfig();
        assertEquals(config, RemoteBinder.across(config, LamyIpConfiguration.CREATOR));
        assertEquals(config.getLamyStaticIpConfiguration(),
                RemoteBinder.across(config.getLamyStaticIpConfiguration(), LamyStaticIpConfiguration.CREATOR));
        // Network info is compared through its toString text, which covers the addresses, prefix
        // length and DNS list set here.
        LamyNetworkInfo info = new LamyNetworkInfo();
        info.ipAddress = "192.0.2.10";
        info.netmask = "255.255.255.0";
        info.ip6Address = "fd00::10";
        info.length = 64;
        info.dnsServer.add("192.0.2.53");
        assertEquals(info.toString(), RemoteBinder.across(info, LamyNetworkInfo.CREATOR).toString());
    }

    @Test
    public void aCopyStandsApartAndEveryFieldCounts() {
        LamyStaticIpConfiguration original = staticConfig().getLamyStaticIpConfiguration();
        // Clearing the copy leaves the original's DNS list intact, so the copy does not share that
        // list.
        new LamyStaticIpConfiguration(original).clear();
        assertEquals(Arrays.asList("192.0.2.53"), original.dnsServers);
        LamyStaticIpConfiguration otherMask = new LamyStaticIpConfiguration(original);
        otherMask.maskAddress = "255.255.0.0";
        // A difference in maskAddress alone is enough to break equality.
        assertNotEquals(original, otherMask);
    }

    private static LamyIpConfiguration staticConfig() {
        // Arrays.asList is fixed-size and its clear throws, so the DNS list is wrapped in an
        // ArrayList to be mutable.
        return new LamyIpConfiguration(LamyIpConfiguration.LamyIpMode.STATIC, new LamyStaticIpConfiguration(
                "192.0.2.10", "192.0.2.1", "255.255.255.0", new ArrayList<>(Arrays.asList("192.0.2.53")), "lan"));
    }

    private static String mac(byte[] address) {
        if (address == null || address.length == 0) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            // Formatter prints a negative byte unsigned: byte -86 becomes -86 + 256 = 170, printed
            // "aa".
            mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return mac.toString();
    }

    /**
     * Gives the first IPv4 address in enumeration order, or null if the interface has none.
     */
    private static String ipv4(NetworkInterface ni) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        return null;
    }
}
