/*
 * Static helpers that start the three quanzi screens, each passing the given userId as the
 * "userId" extra.
 */
package com.tormevex.rtool.quanzi;

import android.content.Context;
import android.content.Intent;

public class QuanziForwardHelper {

    public static void toQuanziIndexActivity(Context context, String userId){
        Intent it = new Intent(context, QuanziIndexActivity.class);
        it.putExtra("userId", userId);
        // The new-task flag lets this screen start from a non-Activity context, which the two
        // friend helpers below do not set.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    public static void toQuanziMyFriendActivity(Context context, String userId){
        Intent it = new Intent(context, QuanziMyFriendActivity.class);
        it.putExtra("userId", userId);
        context.startActivity(it);
    }

    public static void toQuanziHisFriendActivity(Context context, String userId){
        Intent it = new Intent(context, QuanziHisFriendActivity.class);
        it.putExtra("userId", userId);
        context.startActivity(it);
    }

}
