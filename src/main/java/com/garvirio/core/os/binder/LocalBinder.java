package com.garvirio.core.os.binder;

import android.os.Binder;

/**
 * Base of the binders that a service of this process serves to others.
 */
public abstract class LocalBinder extends Binder {
}
