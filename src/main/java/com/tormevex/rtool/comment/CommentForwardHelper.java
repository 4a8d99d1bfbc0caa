/*
 * Opens the my-comments or to-my-comments screen from the given activity, passing source and
 * userId as intent extras and playing the same custom open animation pair for both.
 */
package com.tormevex.rtool.comment;

import android.app.Activity;
import android.content.Intent;

import com.tormevex.rtool.R;

public class CommentForwardHelper {

    public static void toMyCommentActivity(Activity currentActivity,String source,String userId){
        Intent intent=new Intent(currentActivity,MyCommentActivity.class);
        intent.putExtra("source",source);
        intent.putExtra("userId",userId);
        currentActivity.startActivity(intent);
        // Called right after startActivity so the custom animations replace the default
        // transition.
        currentActivity.overridePendingTransition(R.anim.listen_activity_open_in_anim, R.anim.listen_activity_open_out_anim);
    }

    public static void toToMyCommentActivity(Activity currentActivity,String source,String userId){
        Intent intent=new Intent(currentActivity,ToMyCommentActivity.class);
        intent.putExtra("source",source);
        intent.putExtra("userId",userId);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.listen_activity_open_in_anim, R.anim.listen_activity_open_out_anim);
    }
}
