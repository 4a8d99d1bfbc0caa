package com.tormevex.rtool;

import android.os.Looper;

import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.user.UserManager;

import org.json.JSONObject;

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

    /** Signs in as a new QQ test account and opens its server session. */
    public static void login(String openId, String nickname) throws Exception {
        UserManager.getInstance().login(openId, new JSONObject().put("nickname", nickname), null);
        final Object[] answer = new Object[1];
        UserManager.getInstance().loginWith(new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object result) {
                answer[0] = result;
            }

            @Override
            public void onFail(Object tag, String msg) {
                answer[0] = msg;
            }
        });
        await(() -> answer[0] != null);
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof java.util.Map);
    }

    /** Runs the main looper until the condition holds (server answers arrive from worker threads). */
    public static void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 30000;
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
