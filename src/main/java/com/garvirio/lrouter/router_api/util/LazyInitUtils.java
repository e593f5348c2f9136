package com.garvirio.lrouter.router_api.util;

/**
 * Runs doInit once, on the first lazyInit; later calls return at once.
 */
public abstract class LazyInitUtils {
    private final String mName;
    private boolean mHasInit;

    public LazyInitUtils(String name) {
        mName = name;
    }

    protected abstract void doInit();

    public synchronized void lazyInit() {
        if (!mHasInit) {
            Debugger.i("[%s] doInit", mName);
            doInit();
            // The flag is set only after doInit returns, so a doInit that throws runs again on the
            // next lazyInit.
            mHasInit = true;
        }
    }
}
