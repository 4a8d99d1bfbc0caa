package com.tormevex.rtool.common.dta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.GsonHolder;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the XxxDataMan classes: prefs, and async HTTP through one shared client that keeps the session cookie.
 */
public class SuperDataMan {
    private static DefaultHttpClient httpClient;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized DefaultHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
        }
        return httpClient;
    }

    /** Points the URL at the server named by the system property rtool.server, when set. */
    public static String serverUrl(String url) {
        String server = System.getProperty("rtool.server");
        int i = url == null ? -1 : url.indexOf("://");
        if (server == null || server.length() == 0 || i < 0) {
            return url;
        }
        int j = url.indexOf('/', i + 3);
        return server.replaceAll("/+$", "") + (j < 0 ? "" : url.substring(j));
    }

    public void handle(final String url, final Object params, final HttpModuleHandleListener listener,
                       final IHttpJsonConvert convert) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                String error = null;
                try {
                    result = convert.convert(request(url, params));
                } catch (Exception e) {
                    result = null;
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final Object r = result;
                final String err = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (err != null) {
                            listener.onFail(params, err);
                        } else {
                            listener.onComplete(params, r);
                        }
                    }
                });
            }
        });
    }

    private static String request(String url, Object params) throws Exception {
        List<NameValuePair> pairs = formOf(params);
        HttpUriRequest req;
        if (pairs.isEmpty()) {
            req = new HttpGet(serverUrl(url));
        } else {
            HttpPost post = new HttpPost(serverUrl(url));
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            req = post;
        }
        HttpResponse response = getHttpClient().execute(req);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            throw new Exception("HTTP " + status);
        }
        return body;
    }

    @SuppressWarnings("unchecked")
    private static List<NameValuePair> formOf(Object params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params instanceof List) {
            pairs.addAll((List<NameValuePair>) params);
            return pairs;
        }
        Map<?, ?> map = params instanceof Map ? (Map<?, ?>) params
                : GsonHolder.getInstance().getGson().fromJson(GsonHolder.getInstance().getGson().toJson(params), Map.class);
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() != null) {
                    pairs.add(new BasicNameValuePair(String.valueOf(e.getKey()), valueOf(e.getValue())));
                }
            }
        }
        return pairs;
    }

    private static String valueOf(Object v) {
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
            return String.valueOf(((Double) v).longValue());
        }
        return v instanceof String || v instanceof Number || v instanceof Boolean ? String.valueOf(v)
                : GsonHolder.getInstance().getGson().toJson(v);
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("rtool", Context.MODE_PRIVATE);
    }

    public static String getPref(String key, String def) {
        return prefs().getString(key, def);
    }

    public static int getPref(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static long getPref(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void savePref(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void savePref(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void savePref(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
