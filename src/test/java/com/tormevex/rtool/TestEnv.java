package com.tormevex.rtool;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.user.UserManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts a fresh replacement server for a test and waits for the app's answers on the main thread. */
public final class TestEnv {
    private TestEnv() {
    }

    public static int startServer() {
        ReplacementServer.stop();
        // the shared client's kept-alive connections belong to the stopped server
        SuperDataMan.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        int port = ReplacementServer.start(0);
        System.setProperty("rtool.server", "http://127.0.0.1:" + port);
        return port;
    }

    /** Signs in as a new QQ test account and opens its server session. */
    public static void login(String openId, String nickname) throws Exception {
        UserManager.getInstance().login(openId, new JSONObject().put("nickname", nickname), null);
        Object answer = call(l -> UserManager.getInstance().loginWith(l));
        assertTrue(String.valueOf(answer), answer instanceof java.util.Map);
    }

    /** Runs one request of a data manager and answers its result, or "fail: " and the message. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<HttpModuleHandleListener> request) {
        final Object[] out = new Object[2];
        request.accept(new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object result) {
                out[0] = result;
                out[1] = true;
            }

            @Override
            public void onFail(Object tag, String msg) {
                out[0] = "fail: " + msg;
                out[1] = true;
            }
        });
        await(() -> out[1] != null);
        return (T) out[0];
    }

    /** The view (in the tree under view) whose text is label, or null. */
    public static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown under view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static void click(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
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
