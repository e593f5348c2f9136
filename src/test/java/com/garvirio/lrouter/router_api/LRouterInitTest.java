/*
 * Checks that LRouter refuses to start a URI before initRouter, takes its module name from
 * initRouter, falling back to the package name when that is empty, and then serves an IApplication
 * that describes the app.
 */
package com.garvirio.lrouter.router_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.garvirio.lrouter.router_api.interfaces.IApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LRouterInitTest {

    @Test
    public void startsTheModule() {
        Application app = RuntimeEnvironment.getApplication();
        // Before initRouter has run, startUri throws instead of routing.
        assertThrows(UnsupportedOperationException.class, () -> LRouter.startUri(app, "demo://page", null));

        LRouter.initRouter(app, "");
        assertEquals(app.getPackageName(), LRouter.getModuleName());
        // A second initRouter replaces the module name set by the first.
        LRouter.initRouter(app, "demo");
        assertEquals("demo", LRouter.getModuleName());

        IApplication application = LRouter.router(IApplication.class, LRouter.KEY_APPLICATION);
        assertSame(app, application.getApplicationContext());
        assertEquals(app.getPackageName(), application.getPackageName());
        assertEquals("demo", application.getModuleName());
    }
}
