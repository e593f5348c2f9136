package com.garvirio.lrouter.router_api.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands this module's binder to whoever binds RouterMap's start intent.
 */
public class RouterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind, whatever its intent, gets the same binder from RouterMap.
        return RouterMap.getInstance().getBinder();
    }
}
