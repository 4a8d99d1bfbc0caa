package com.tormevex.rtool;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts a fresh replacement server for a test and waits for the app's answers on the main thread. */
public final class TestEnv {
    private TestEnv() {
    }

    public static int startServer() {
        ReplacementServer.stop();
        int port = ReplacementServer.start(0);
        System.setProperty("rtool.server", "http://127.0.0.1:" + port);
        return port;
    }

    /** Runs the main looper until the condition holds (server answers arrive from worker threads). */
    public static void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
