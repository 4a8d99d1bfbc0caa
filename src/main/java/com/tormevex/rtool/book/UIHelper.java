/*
 * Reads the display metrics of the given context on every call. The dip values divide pixels by
 * density and drop the fraction.
 */
package com.tormevex.rtool.book;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and in dip.
 */
public class UIHelper {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getScreenWidthDip(Context context) {
        // For example, 1080 px at density 3.0 gives 360, and 1080 px at 2.75 gives 392 (392.7
        // truncated).
        return (int) (metrics(context).widthPixels / metrics(context).density);
    }

    public static int getScreenHeightDip(Context context) {
        return (int) (metrics(context).heightPixels / metrics(context).density);
    }
}
