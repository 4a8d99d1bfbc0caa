/*
 * Shows a short toast from any thread: on the main thread it shows at once, and on other threads
 * it posts to the main looper.
 */
package com.tormevex.rtool.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tormevex.rtool.AppContext;

public class ToastUtil {

    public static void show(String msg) {
        show(AppContext.getContext(), msg);
    }

    public static void show(final Context context, final String msg) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The null check runs when the toast is shown, falling back to the application
                // context.
                Toast.makeText(context == null ? AppContext.getContext() : context, msg, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
