/*
 * Static helpers that open the article screens. Each builds an explicit Intent for its activity,
 * passes code and category as the "code" and "category" extras, starts it, and applies the shared
 * open animations.
 */
package com.tormevex.rtool.etata;

import android.app.Activity;
import android.content.Intent;

import com.tormevex.rtool.R;

public class TataForwardHelper {


    public static void toCategoryActicleActivity(Activity activity, String code, String category) {
        Intent intent = new Intent(activity, CategoryActicleActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("category", category);
        activity.startActivity(intent);
        // Must come right after startActivity to replace the default transition.
        activity.overridePendingTransition(R.anim.listen_activity_open_in_anim, R.anim.listen_activity_open_out_anim);
    }

    public static void toTataActicleMennuActivity(Activity activity, String code, String category) {
        Intent intent = new Intent(activity, TataActicleMenuActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("category", category);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.listen_activity_open_in_anim, R.anim.listen_activity_open_out_anim);
    }
}
