/*
 * Opens the comment screen for a read-along item, passing what it needs as intent extras.
 */
package com.tormevex.rtool.readfollow;

import android.app.Activity;
import android.content.Intent;

import com.tormevex.rtool.R;
import com.tormevex.rtool.comment.CommentActivity;

public class FollowReadForwardHelper {

    /** All recordings of the item, on the comment screen. */
    public static void toFollowReadCommentActivity(Activity activity, FollowRead news) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("source", "followread");
        // The item needs a non-null id here, since the Long is unboxed.
        intent.putExtra("targetId", news.getId().longValue());
        intent.putExtra("title", "全部跟读");
        // The sentence text goes along with the extras so the comment screen has it without a
        // request.
        intent.putExtra("followread", news.getContent());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.listen_activity_open_in_anim, R.anim.listen_activity_open_out_anim);
    }
}
