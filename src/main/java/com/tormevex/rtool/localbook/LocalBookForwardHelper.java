/*
 * Opens `LoadLocalBookActivity` from the given activity, passing the caller's `from` string as the
 * `fromWhere` extra and applying the open animations.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.content.Intent;

import com.tormevex.rtool.R;

public class LocalBookForwardHelper {
    public static void toLoadLocalBookActivity(Activity activity, String from) {
        Intent intent = new Intent(activity, LoadLocalBookActivity.class);
        intent.putExtra("fromWhere", from);
        activity.startActivity(intent);
        // Called right after `startActivity` so the animations apply to this transition.
        activity.overridePendingTransition(R.anim.listen_activity_open_in_anim, R.anim.listen_activity_open_out_anim);
    }
}
