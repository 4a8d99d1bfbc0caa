/*
 * Holds one Gson instance, created with the class, for the whole app to share.
 */
package com.tormevex.rtool;

import com.google.gson.Gson;

public class GsonHolder {
    private static final GsonHolder instance = new GsonHolder();
    private final Gson gson = new Gson();

    public static GsonHolder getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
