// Stands in for the WeChat SDK's log helper: writes to the Android log.
package com.tencent.mm.sdk.platformtools;

public class Log {
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
