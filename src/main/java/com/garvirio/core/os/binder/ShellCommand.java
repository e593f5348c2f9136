package com.garvirio.core.os.binder;

import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Runs one shell command sent to a binder: the first argument names the command, the rest are read
 * with the option and argument readers, and the result goes back to the shell's ResultReceiver.
 */
public abstract class ShellCommand {
    /**
     * The SELinux context handed to the shell with every file opened through openFileForSystem.
     */
    private static final String SYSTEM_CONTEXT = "u:r:system_server:s0";

    private FileDescriptor mIn;
    private FileDescriptor mOut;
    private FileDescriptor mErr;
    private String[] mArgs;
    private int mArgPos;
    private ShellCallback mShellCallback;
    private ResultReceiver mResultReceiver;

    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private FileOutputStream mErrorStream;
    private PrintWriter mOutPrintWriter;
    private PrintWriter mErrPrintWriter;

    public abstract int onCommand(String cmd);

    public abstract void onHelp();

    /**
     * Sets up a command whose arguments start at firstArgPos. Streams of an earlier command are
     * dropped.
     */
    public void init(Binder target, FileDescriptor in, FileDescriptor out, FileDescriptor err,
                     String[] args, ShellCallback callback, int firstArgPos) {
        mIn = in;
        mOut = out;
        mErr = err;
        // A null array becomes empty, so the argument readers need no null check.
        mArgs = args == null ? new String[0] : args;
        mArgPos = firstArgPos;
        mShellCallback = callback;
        // Cleared here, so exec must set the receiver after init.
        mResultReceiver = null;
        mInputStream = null;
        mOutputStream = null;
        mErrorStream = null;
        mOutPrintWriter = null;
        mErrPrintWriter = null;
    }

    /**
     * Runs onCommand with the first argument. A throw is printed to the error stream and gives
     * -1. Both writers are flushed before the result is sent to the receiver and returned.
     */
    public int exec(Binder target, FileDescriptor in, FileDescriptor out, FileDescriptor err,
                    String[] args, ShellCallback callback, ResultReceiver resultReceiver) {
        // firstArgPos 1 because args[0] names the command; the option and argument readers start
        // after it.
        init(target, in, out, err, args, callback, 1);
        String cmd = mArgs.length > 0 ? mArgs[0] : null;
        mResultReceiver = resultReceiver;
        int result;
        try {
            result = onCommand(cmd);
        } catch (Throwable e) {
            PrintWriter pw = getErrPrintWriter();
            // Null when neither an error nor an output descriptor was given.
            if (pw != null) {
                pw.println("Exception occurred while executing '" + cmd + "': " + e);
                e.printStackTrace(pw);
            }
            result = -1;
        } finally {
            // The flush runs in finally, so text written before a throw reaches the shell before
            // the result is sent.
            if (mOutPrintWriter != null) {
                mOutPrintWriter.flush();
            }
            if (mErrPrintWriter != null) {
                mErrPrintWriter.flush();
            }
        }
        // Null once adoptResultReceiver has been called; the adopter then answers the shell.
        if (mResultReceiver != null) {
            mResultReceiver.send(result, null);
        }
        return result;
    }

    /**
     * Takes the receiver over: exec then sends it nothing, and the taker answers the shell.
     */
    public ResultReceiver adoptResultReceiver() {
        ResultReceiver receiver = mResultReceiver;
        mResultReceiver = null;
        return receiver;
    }

    public FileDescriptor getOutFileDescriptor() {
        return mOut;
    }

    public OutputStream getRawOutputStream() {
        if (mOutputStream == null && mOut != null) {
            mOutputStream = new FileOutputStream(mOut);
        }
        return mOutputStream;
    }

    public PrintWriter getOutPrintWriter() {
        // getRawOutputStream sets mOutputStream as a side effect, and the next line relies on
        // that.
        if (mOutPrintWriter == null && getRawOutputStream() != null) {
            mOutPrintWriter = new PrintWriter(mOutputStream);
        }
        return mOutPrintWriter;
    }

    public FileDescriptor getErrFileDescriptor() {
        return mErr;
    }

    public OutputStream getRawErrorStream() {
        if (mErrorStream == null && mErr != null) {
            mErrorStream = new FileOutputStream(mErr);
        }
        return mErrorStream;
    }

    /**
     * Without an error descriptor, errors go to the output.
     */
    public PrintWriter getErrPrintWriter() {
        // In this case mErrPrintWriter stays null, and the out writer, flushed by exec, carries
        // the errors.
        if (mErr == null) {
            return getOutPrintWriter();
        }
        if (mErrPrintWriter == null) {
            mErrPrintWriter = new PrintWriter(getRawErrorStream());
        }
        return mErrPrintWriter;
    }

    public FileDescriptor getInFileDescriptor() {
        return mIn;
    }

    public InputStream getRawInputStream() {
        if (mInputStream == null && mIn != null) {
            mInputStream = new FileInputStream(mIn);
        }
        return mInputStream;
    }

    public InputStream getBufferedInputStream() {
        InputStream raw = getRawInputStream();
        // A new buffer on every call. Bytes one buffer has read ahead are lost to the next, so
        // keep a single one per command.
        return raw == null ? null : new BufferedInputStream(raw);
    }

    /**
     * Asks the shell to open path, so the file is opened with the shell's rights. Null, with a
     * line on the error stream, when the shell can't.
     */
    public ParcelFileDescriptor openFileForSystem(String path, String mode) {
        try {
            if (mShellCallback != null) {
                // Null from the shell means it opened nothing, which falls through to the error
                // line below.
                ParcelFileDescriptor pfd = mShellCallback.openFile(path, SYSTEM_CONTEXT, mode);
                if (pfd != null) {
                    return pfd;
                }
            }
        } catch (RemoteException | RuntimeException e) {
            getErrPrintWriter().println("Failure opening file: " + e.getMessage());
        }
        getErrPrintWriter().println("Error: Unable to open file: " + path);
        return null;
    }

    /**
     * The next "-x" style option, or null when the next argument is not one. "--" ends the
     * options and is consumed.
     */
    public String getNextOption() {
        String arg = peekNextArg();
        // A lone "-" is one character long, so it is treated as an argument, not an option. With
        // args {"cmd","-v","--","-x"}, options give "-v" and then null, consuming "--", and
        // getNextArg then gives "-x".
        if (arg == null || !arg.startsWith("-") || arg.length() < 2) {
            return null;
        }
        mArgPos++;
        return "--".equals(arg) ? null : arg;
    }

    public String getNextArg() {
        String arg = peekNextArg();
        if (arg != null) {
            mArgPos++;
        }
        return arg;
    }

    public String peekNextArg() {
        return mArgPos < mArgs.length ? mArgs[mArgPos] : null;
    }

    /**
     * Like getNextArg, but throws IllegalArgumentException when no argument is left.
     */
    public String getNextArgRequired() {
        String arg = getNextArg();
        if (arg == null) {
            throw new IllegalArgumentException("Argument expected");
        }
        return arg;
    }

    public ShellCallback getShellCallback() {
        return mShellCallback;
    }

    /**
     * Help for no command, "help" or "-h"; any other command is unknown. Either way the command
     * has not run, so the result is -1.
     */
    public int handleDefaultCommands(String cmd) {
        // cmd is null when exec got no arguments.
        if (cmd == null || "help".equals(cmd) || "-h".equals(cmd)) {
            onHelp();
        } else {
            getErrPrintWriter().println("Unknown command: " + cmd);
        }
        return -1;
    }
}
