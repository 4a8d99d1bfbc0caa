package com.tormevex.rtool.util;

import android.widget.TextView;

import com.tormevex.rtool.AppContext;

/**
 * Gives a list row's text the app's typeface.
 */
public class TextViewStyler {

    public static void applyStyle(TextView view) {
        if (view != null) {
            view.setTypeface(AppContext.getTypeface());
        }
    }
}
