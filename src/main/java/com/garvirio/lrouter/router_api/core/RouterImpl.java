/*
 * Serves this process's router Binder. Incoming sync and async requests are turned into RouterUri
 * objects and handed to LRouter, and async results are forwarded through the caller's
 * IRouterCallback. Shell commands and dumpsys output go to handlers installed through the setters
 * after construction. With no handler set, a shell command reports -1 to the receiver and dump
 * adds nothing of its own.
 */
package com.garvirio.lrouter.router_api.core;

import android.os.RemoteException;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvirio.core.os.binder.ShellCallback;
import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.interfaces.IDumpSys;
import com.garvirio.lrouter.router_api.os.RShellCommand;
import com.garvirio.lrouter.router_api.util.Debugger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

public class RouterImpl extends ICallRouter.Stub {

    private RShellCommand mShellCommand;
    private IDumpSys mIDumpSys;

    @NonNull
    @Override
    public RouterResponse syncRoute(String uri, @NonNull RouterRequest request) throws RemoteException {
        return LRouter.router(new RouterUri(uri), request);
    }

    @Override
    public void asyncRoute(String uri, @NonNull RouterRequest request, @NonNull IRouterCallback callback) throws RemoteException {
        // The lambda forwards the locally produced result over the caller's callback binder; if
        // that remote call fails, the exception is only printed.
        LRouter.router(new RouterUri(uri), request, (uri1, response) -> {
            try {
                callback.callback(uri1, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        });
    }

    @Override
    public boolean shellCommand(FileDescriptor in, @Nullable FileDescriptor out, @Nullable FileDescriptor err, String[] args, ShellCallback callback, ResultReceiver resultReceiver) {
        Debugger.i("[RouterImpl] onShellCommand module:%s args:%s Command:%s",
                LRouter.getModuleName(), Arrays.toString(args), mShellCommand);
        // The method returns true on both branches, so the command counts as handled even when no
        // handler is set.
        if (mShellCommand != null) {
            mShellCommand.exec(this, in, out, err, args, callback, resultReceiver);
        } else {
            // With a null receiver, no result code goes back to the shell.
            if (resultReceiver != null)
                resultReceiver.send(-1, null);
        }

        return true;
    }

    @Override
    protected void dump(@NonNull FileDescriptor fd, @NonNull PrintWriter fout, @Nullable String[] args) {
        // The superclass dump runs first, so its output comes before the module handler's output.
        super.dump(fd, fout, args);
        Debugger.i("[RouterImpl] dump module:%s args:%s dump:%s",
                LRouter.getModuleName(), Arrays.toString(args), mIDumpSys);
        if (mIDumpSys != null) {
            mIDumpSys.dump(fd, fout, args);
        }
    }

    public void setShellCommand(RShellCommand shellCommand) {
        this.mShellCommand = shellCommand;
    }

    public void setIDumpSys(IDumpSys dumpSys) {
        this.mIDumpSys = dumpSys;
    }
}
