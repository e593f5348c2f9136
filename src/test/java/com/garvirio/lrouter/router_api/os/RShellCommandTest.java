/*
 * Tests the shell command path of a module's router binder. A command installed with
 * LRouter.setShellCommand runs when ICallRouter.shellCommand arrives, writes to the out and err
 * descriptors, and its return value reaches the ResultReceiver. setUp installs EchoCommand before
 * each test and tearDown removes it, so no command carries over to other tests. run creates fresh
 * temporary files on every call, so mOut and mErr hold only the last command's output. A final
 * test checks that the binder's dump passes its arguments to the dumper set with setIDumpSys.
 */
package com.garvirio.lrouter.router_api.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.garvirio.core.os.binder.ShellCallback;
import com.garvirio.lrouter.router_api.LRouter;
import com.garvirio.lrouter.router_api.core.ICallRouter;
import com.garvirio.lrouter.router_api.core.RouterMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RShellCommandTest {

    /**
     * "echo [-u] TEXT" prints TEXT, upper-cased with -u, and gives 7; "fail" throws.
     */
    static class EchoCommand extends RShellCommand {
        @Override
        public int onCommand(String cmd) {
            // "fail" throws so that fault handling is exercised; the tests expect -1 and the
            // message "broken" on err.
            if ("fail".equals(cmd)) {
                throw new IllegalStateException("broken");
            }
            if (!"echo".equals(cmd)) {
                // Other commands go to handleDefaultCommands. In these tests, "help" prints
                // onHelp's text to out and "jump" reports "Unknown command" on err, both with -1.
                return handleDefaultCommands(cmd);
            }
            // For "echo hi" no option is consumed and "hi" remains the argument. For "echo -u" the
            // option is taken, no argument is left, and err gets "Argument expected" with -1.
            boolean upper = "-u".equals(getNextOption());
            String text = getNextArgRequired();
            getOutPrintWriter().print(upper ? text.toUpperCase() : text);
            // The code 7 separates the command's own result from the -1 that every failure path
            // gives.
            return 7;
        }

        @Override
        public void onHelp() {
            getOutPrintWriter().print("usage: echo [-u] TEXT");
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final LinkedBlockingQueue<Integer> mResults = new LinkedBlockingQueue<>();
    /**
     * With a null Handler, onReceiveResult runs on the thread that sends the result; the code
     * still goes through the queue so run can wait for it.
     */
    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mResults.add(resultCode);
        }
    };
    private File mOut;
    private File mErr;

    @Before
    public void setUp() {
        LRouter.setShellCommand(new EchoCommand());
    }

    @After
    public void tearDown() {
        LRouter.setShellCommand(null);
    }

    @Test
    public void runsTheCommandAndAnswersTheReceiver() throws Exception {
        assertEquals(7, run("echo", "hi"));
        assertEquals("hi", read(mOut));
        assertEquals(7, run("echo", "-u", "hi"));
        assertEquals("HI", read(mOut));

        // With no command installed, the binder still answers the receiver, with -1, and writes
        // nothing to out.
        LRouter.setShellCommand(null);
        assertEquals(-1, run("echo", "hi"));
        assertEquals("", read(mOut));
    }

    @Test
    public void handlesHelpUnknownCommandsAndFaults() throws Exception {
        assertEquals(-1, run("help"));
        assertEquals("usage: echo [-u] TEXT", read(mOut));
        assertEquals(-1, run("jump"));
        assertTrue(read(mErr).contains("Unknown command"));
        assertEquals(-1, run("fail"));
        assertTrue(read(mErr).contains("broken"));
        assertEquals(-1, run("echo", "-u"));
        assertTrue(read(mErr).contains("Argument expected"));
    }

    @Test
    public void dumpPrintsWhatTheDumperWrites() throws Exception {
        LRouter.setIDumpSys((fd, pw, args) -> pw.print("state of " + args[0]));
        File dump = mFolder.newFile();
        try (FileOutputStream out = new FileOutputStream(dump)) {
            // The try block closes the stream before the file is read back.
            RouterMap.getInstance().getBinder().dump(out.getFD(), new String[]{"demo"});
        }
        assertEquals("state of demo", read(dump));
    }

    /**
     * Sends the command to the module's binder and returns what its receiver got.
     */
    private int run(String... args) throws IOException, RemoteException, InterruptedException {
        mOut = mFolder.newFile();
        mErr = mFolder.newFile();
        // The cast relies on RouterMap's binder being a local ICallRouter object.
        ICallRouter router = (ICallRouter) RouterMap.getInstance().getBinder();
        // stdin is a new, empty file.
        try (FileInputStream in = new FileInputStream(mFolder.newFile());
             FileOutputStream out = new FileOutputStream(mOut);
             FileOutputStream err = new FileOutputStream(mErr)) {
            // shellCommand returns true even when the command fails; the failure shows only in the
            // code sent to the receiver.
            assertTrue(router.shellCommand(in.getFD(), out.getFD(), err.getFD(), args, (ShellCallback) null, mReceiver));
        }
        // If nothing arrives within five seconds, poll gives null and unboxing it to int throws
        // NullPointerException, which fails the test.
        return mResults.poll(5, TimeUnit.SECONDS);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
