/*
 * Tests LamyServiceManager in-process, and IRouterServiceManager across a RemoteBinder, against
 * the core service the Device stub provides before each test. Services are added, fetched and
 * listed, and credential and API-level checks are expected to be refused. Module events must reach
 * a subscribed observer, and the manager must bind again once a replacement core service starts.
 */
package com.garvirio.core.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.garvirio.RemoteBinder;
import com.garvirio.lrouter.router_api.bus.EventMessage;
import com.garvirio.lrouter.router_api.bus.IEventBus;
import com.garvirio.lrouter.router_api.core.RouterMap;
import com.garvirio.lrouter.router_api.os.CoreServiceProxy;
import com.garvirio.lrouter.router_api.os.IRouterServiceManager;

import com.garvirio.stubs.CoreService;
import com.garvirio.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LamyServiceManagerTest {

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void addsGetsAndListsServices() {
        LamyServiceManager manager = LamyServiceManager.getInstance();
        // isCoreServerInit is already true here, so the manager is bound to the core service
        // without any explicit init call.
        assertTrue(manager.isCoreServerInit());
        IBinder camera = new Binder();
        IBinder audio = new Binder();
        assertTrue(manager.addService(LamyServiceManager.LAMYCAMERA, camera));
        // The Intent form of addService also reports success; the test does not look at the intent
        // again.
        assertTrue(manager.addService(LamyServiceManager.LAMYAUDIO, new Intent("died"), audio));
        assertSame(camera, manager.getService(LamyServiceManager.LAMYCAMERA));
        assertSame(audio, manager.getService(LamyServiceManager.LAMYAUDIO));
        // Camera was added first, yet the list starts with audio, so listServices does not keep
        // the order in which services were added.
        assertArrayEquals(new String[]{LamyServiceManager.LAMYAUDIO, LamyServiceManager.LAMYCAMERA},
                manager.listServices(0));
    }

    @Test
    public void credentialChecksReachTheCoreServiceAndAreRefused() {
        LamyServiceManager manager = LamyServiceManager.getInstance();
        manager.addService(LamyServiceManager.LAMYCAMERA, new Binder());
        // Each check is refused for a registered name, with null and with made-up credentials
        // alike.
        assertFalse(manager.init("key", "secret"));
        assertNull(manager.getServiceSecure(LamyServiceManager.LAMYCAMERA, null, null));
        assertNull(manager.getServiceSecure(LamyServiceManager.LAMYCAMERA, "key", "secret"));
        assertFalse(manager.checkApiLevel(LamyServiceManager.LAMYCAMERA, "app", 1));
        assertFalse(manager.checkApiLevelV2(LamyServiceManager.LAMYCAMERA, "app", 1, "key", "secret"));
    }

    @Test
    public void coreServiceAnswersAcrossABinder() throws RemoteException, InterruptedException {
        assertNull(IRouterServiceManager.Stub.asInterface(null));
        // Wrapping the core service in a RemoteBinder makes asInterface return a Proxy, so each
        // call below is marshalled through parcels instead of being made directly.
        IRouterServiceManager remote = IRouterServiceManager.Stub.asInterface(new RemoteBinder(Device.coreService()));
        IBinder camera = new Binder();
        assertTrue(remote.addService(LamyServiceManager.LAMYCAMERA, camera));
        assertTrue(remote.addServiceExt(LamyServiceManager.LAMYAUDIO, new Intent("died"), new Binder()));
        // The binder passed in comes back as the very same object after crossing the proxy.
        assertSame(camera, remote.getService(LamyServiceManager.LAMYCAMERA));
        assertArrayEquals(new String[]{LamyServiceManager.LAMYAUDIO, LamyServiceManager.LAMYCAMERA}, remote.listServices(0));
        assertFalse(remote.init("key", "secret"));
        assertNull(remote.getServiceSecure(LamyServiceManager.LAMYCAMERA, "key", "secret"));
        assertFalse(remote.checkApiLevel(LamyServiceManager.LAMYCAMERA, "app", 1));
        assertFalse(remote.checkApiLevelV2(LamyServiceManager.LAMYCAMERA, "app", 1, "key", "secret"));

        LinkedBlockingQueue<EventMessage> events = new LinkedBlockingQueue<>();
        // The observer is itself wrapped in a RemoteBinder, so the core service reaches it as a
        // remote callback, and each event it gets lands in the queue.
        IEventBus observer = IEventBus.Stub.asInterface(new RemoteBinder(new IEventBus.Stub() {
            @Override
            public void onEvent(String key, EventMessage message) {
                events.add(message);
            }
        }));
        // Subscribing before registering lets the observer hear the online event that
        // registerRouter raises for "demo".
        remote.subscribe("demo", observer, 0);
        remote.registerRouter("demo", RouterMap.getInstance());
        assertSame(RouterMap.getInstance().getBinder(), remote.queryRouter("demo"));
        assertEquals(new EventMessage(CoreServiceProxy.EVENT_MODULE_ONLINE), events.poll(5, TimeUnit.SECONDS));
        // Unsubscribing comes before unregistering, and the empty 100 ms poll checks that no
        // event, an offline one included, arrives after unsubscribe.
        remote.unsubscribe("demo", observer);
        remote.unRegisterRouter("demo");
        assertNull(remote.queryRouter("demo"));
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bindsAgainAfterTheCoreServiceDies() {
        LamyServiceManager manager = LamyServiceManager.getInstance();
        assertTrue(manager.isCoreServerInit());
        Device.coreService().kill();
        // Once the core service is killed, getBaseManager gives null instead of the dead binder.
        assertNull(manager.getBaseManager());
        CoreService restarted = CoreService.start();
        // Robolectric's main looper runs only when idled; advancing it two seconds runs the work
        // posted there within that time, which the new binding needs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(restarted, manager.getBaseManager());
    }
}
