package com.tormevex.rtool.quanzi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public class QuanziUtils {

    /** A tap on the view opens the page of the given user; without a user id the view does nothing. */
    public static void bindToQuanziIndex(View view, final Context context, final String userId) {
        if (TextUtils.isEmpty(userId) || "null".equals(userId)) {
            view.setOnClickListener(null);
            view.setClickable(false);
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuanziForwardHelper.toQuanziIndexActivity(context, userId);
            }
        });
    }
}
