/*
 * Application subclass that runs once per process before any screen. It stores itself in a static
 * field so static helpers can reach a Context, sets up the shared ImageLoader with its default
 * settings, and calls loginWith(null) when UserManager already holds a user.
 */
package com.tormevex.rtool;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormevex.rtool.user.UserManager;

public class AppContext extends Application {
    /**
     * Null until onCreate runs; getInstance and getContext return it without a check.
     */
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // a kept sign-in opens its server session again; a failure leaves the user as kept
        if (UserManager.getInstance().getUser() != null) {
            UserManager.getInstance().loginWith(null);
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Always the platform default typeface.
     */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }
}
