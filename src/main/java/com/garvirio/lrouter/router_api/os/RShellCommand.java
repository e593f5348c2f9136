package com.garvirio.lrouter.router_api.os;

import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import com.garvirio.core.os.binder.ShellCallback;
import com.garvirio.core.os.binder.ShellCommand;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Subclasses implement onCommand and onHelp. Every other method forwards to a private ShellCommand
 * instance.
 */
public abstract class RShellCommand {

    /**
     * Forwards the wrapped command's onCommand and onHelp calls to this object, so subclass code
     * runs whenever the wrapped command invokes them.
     */
    private ShellCommand mShellCommand = new ShellCommand() {
        @Override
        public int onCommand(String cmd) {
            return RShellCommand.this.onCommand(cmd);
        }

        @Override
        public void onHelp() {
            RShellCommand.this.onHelp();
        }
    };


    /**
     * Takes a first argument position instead of a ResultReceiver. All arguments are passed to the
     * wrapped command unchanged.
     */
    public void init(Binder target, FileDescriptor in, FileDescriptor out, FileDescriptor err,
                     String[] args, ShellCallback callback, int firstArgPos) {
        mShellCommand.init(target, in, out, err, args, callback, firstArgPos);

    }
    /**
     * Returns the wrapped command's result unchanged.
     */
    public int exec(Binder target, FileDescriptor in, FileDescriptor out, FileDescriptor err,
                    String[] args, ShellCallback callback, ResultReceiver resultReceiver) {

       return mShellCommand.exec(target, in, out, err, args, callback, resultReceiver);
    }


    /**
     * Called with the command name the wrapped command passes in. The return value goes back
     * through it.
     */
    public abstract int onCommand(String cmd);

    public abstract void onHelp();

    /**
     * Takes ownership of the result receiver supplied to the command.
     */
    public ResultReceiver adoptResultReceiver() {
        return mShellCommand.adoptResultReceiver();
    }

    /**
     * Returns the file descriptor of the command's output.
     */
    public FileDescriptor getOutFileDescriptor() {
        return mShellCommand.getOutFileDescriptor();
    }

    /**
     * Returns the unbuffered output stream of the command.
     */
    public OutputStream getRawOutputStream() {
        return mShellCommand.getRawOutputStream();
    }

    /**
     * Return the output stream where the app's normal console output should go.
     */
    public PrintWriter getOutPrintWriter() {
        return mShellCommand.getOutPrintWriter();
    }

    /**
     * Returns the file descriptor of the command's error output.
     */
    public FileDescriptor getErrFileDescriptor() {
        return mShellCommand.getErrFileDescriptor();

    }

    /**
     * Returns the unbuffered error stream of the command.
     */

    public OutputStream getRawErrorStream() {
        return mShellCommand.getRawErrorStream();
    }

    /**
     * Return the error stream where the app's error console output should go.
     */
    public PrintWriter getErrPrintWriter() {
        return mShellCommand.getErrPrintWriter();
    }

    /**
     * Returns the file descriptor of the command's input.
     */
    public FileDescriptor getInFileDescriptor() {
        return mShellCommand.getInFileDescriptor();
    }

    /**
     * Returns the unbuffered input stream of the command.
     */
    public InputStream getRawInputStream() {
        return mShellCommand.getRawInputStream();
    }

    /**
     * Return the input stream where the app should retrieve any console input it wants.
     */
    public InputStream getBufferedInputStream() {
        return mShellCommand.getBufferedInputStream();
    }


    public ParcelFileDescriptor openFileForSystem(String path, String mode) {
        return mShellCommand.openFileForSystem(path, mode);
    }

    /**
     * Returns the next option for this command.
     */
    public String getNextOption() {

        return mShellCommand.getNextOption();
    }

    /**
     * Returns the next argument for this command.
     */
    public String getNextArg() {
        return mShellCommand.getNextArg();
    }

    /**
     * Returns the next argument without consuming it.
     */
    public String peekNextArg() {
        return mShellCommand.peekNextArg();
    }

    /**
     * Like {@link #getNextArg()}, but the argument is required.
     */
    public String getNextArgRequired() {
        return mShellCommand.getNextArgRequired();
    }

    /**
     * Returns the shell callback of the running command.
     */
    public ShellCallback getShellCallback() {
        return mShellCommand.getShellCallback();
    }


    /**
     * Hands cmd to the wrapped command's default handling and returns its result.
     */
    public int handleDefaultCommands(String cmd) {
        return mShellCommand.handleDefaultCommands(cmd);
    }

}
