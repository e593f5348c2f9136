// Stand-in for the death of a device process, which ends its binder; see README.md.
package com.garvirio.stubs;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The life of a stand-in's process, for its binder: alive until kill, which tells each linked
 * death recipient, as the device does when a process dies. Robolectric's binders never die.
 */
public final class Mortal {
    private final List<IBinder.DeathRecipient> mRecipients = new ArrayList<>();
    private volatile boolean mDead;

    /**
     * A dead binder takes no more recipients.
     */
    public synchronized void linkToDeath(IBinder.DeathRecipient recipient) {
        // Drops it silently; Android's IBinder.linkToDeath throws RemoteException on a dead
        // binder.
        if (!mDead) {
            mRecipients.add(recipient);
        }
    }

    public synchronized boolean unlinkToDeath(IBinder.DeathRecipient recipient) {
        return mRecipients.remove(recipient);
    }

    public boolean isAlive() {
        return !mDead;
    }

    public void kill() {
        List<IBinder.DeathRecipient> recipients;
        synchronized (this) {
            mDead = true;
            recipients = new ArrayList<>(mRecipients);
            mRecipients.clear();
        }
        for (IBinder.DeathRecipient recipient : recipients) {
            recipient.binderDied();
        }
    }
}
