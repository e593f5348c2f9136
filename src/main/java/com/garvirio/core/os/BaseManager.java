/*
 * Keeps a binder interface to a remote service and reconnects to it when it fails. Subclasses
 * supply the lookup in initBinderService. checkPrepare is the gate before any use: it drops a dead
 * binder, looks the service up again, links for death notification and calls notifyServerOnline.
 * When the binder dies, binderDied calls notifyServerOffline, clears the reference and schedules
 * mRunnable on the main looper. mRunnable keeps calling checkPrepare every 2000 ms until it
 * succeeds or the retry limit is reached.
 */
package com.garvirio.core.os;

import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.garvirio.core.utils.LogUtils;

public abstract class BaseManager<T extends IInterface> implements IBinder.DeathRecipient {
    protected final String TAG;

    /**
     * Trace after a death: the first attempt runs 2000 ms later, and each failure with reTryIndex
     * below 20 schedules one more, so there are at most 21 attempts over about 42 seconds before
     * giving up.
     */
    private static final int MAX_TRY = 20;
    private int reTryIndex = 0;
    private static final int DELAY_TIME = 2000;
    // Remote service binder
    private volatile T mService;
    private Handler mMainHandler;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!checkPrepare()) {
                if (reTryIndex < MAX_TRY) {
                    if (mMainHandler != null) {
                        reTryIndex++;
                        mMainHandler.postDelayed(this, DELAY_TIME);
                    }
                } else {
                    LogUtils.i(TAG,
                            "try bind service failed. don't again");
                }
            }
        }
    };

    protected abstract T initBinderService();


    protected BaseManager(String tag) {
        this.TAG = tag;
        // Without a main looper there is no handler, so a dead service is never retried
        // automatically and only later checkPrepare calls can reconnect.
        if (Looper.getMainLooper() != null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        LogUtils.i(TAG, "Init Manager :" + TAG);
    }

    /**
     * Synchronized so that checks, lookups and linking from different threads do not interleave;
     * returns true only when a live, pinged service is held afterwards.
     */
    protected synchronized boolean checkPrepare() {
        boolean isDiedBinder = mService != null &&
                (!mService.asBinder().pingBinder() || !mService.asBinder().isBinderAlive());
        if (isDiedBinder) {
            LogUtils.e(TAG, "Interface service is died, need get asBinder. ");
            destroyService();
        }
        if (mService == null) {
            mService = initBinderService();
            if (mService == null || !mService.asBinder().isBinderAlive() || !mService.asBinder().pingBinder()) {
                LogUtils.e(TAG, "initBinderService failed");
                mService = null;
            } else {
                try {
                    // Registers this object so that binderDied runs when the remote process dies;
                    // the same flag value is used when unlinking in destroyService.
                    mService.asBinder().linkToDeath(this, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                notifyServerOnline(mService);
                LogUtils.d(TAG, "initBinderService success");
            }
        }
        if (mService != null) {
            // A success resets the counter, so a later death gets the full set of retries again.
            reTryIndex = 0;
            return true;
        } else {
            LogUtils.e(TAG, "checkPrepare failed");
            return false;
        }
    }

    private synchronized void destroyService() {
        LogUtils.d(TAG, "destroyService");
        if (mService != null) {
            mService.asBinder().unlinkToDeath(this, 1);
        }
        mService = null;
    }

    public void release() {
        LogUtils.i(TAG, "release");
        if (mMainHandler != null) {
            // Removing pending retries first stops a scheduled mRunnable from reconnecting after
            // release.
            mMainHandler.removeCallbacks(mRunnable);
        }
        destroyService();
    }

    @Override
    public void binderDied() {
        LogUtils.e(TAG, "binderDied");
        notifyServerOffline();
        destroyService();
        if (mMainHandler != null) {
            mMainHandler.postDelayed(mRunnable, DELAY_TIME);
        } else {
            LogUtils.e(TAG, "service is died, but no handler to restart.");
        }
    }

    /**
     * May return null; callers check checkPrepare first.
     */
    protected synchronized T getBaseManager() {
        return mService;
    }

    protected void notifyServerOnline(T server) {
        // Empty
    }

    protected void notifyServerOffline() {
        // Empty
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.release();
    }
}
