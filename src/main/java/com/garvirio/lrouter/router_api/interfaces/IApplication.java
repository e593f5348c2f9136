package com.garvirio.lrouter.router_api.interfaces;

import android.content.Context;

/**
 * The router's built-in application service, at LRouter.KEY_APPLICATION.
 */
public interface IApplication {

    Context getApplicationContext();

    String getPackageName();

    String getModuleName();
}
