package com.tormevex.rtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormevex.rtool.comment.CommentActivity;
import com.tormevex.rtool.e.SourceUtils;

/**
 * Opens the comment screen (CommentActivity) of one target: a book, a person, a read-along item ...
 */
public class ChatHelper {

    public static void startChat(Context context, Long targetId, String title, String source) {
        Intent it = new Intent(context, CommentActivity.class);
        it.putExtra("targetId", targetId == null ? 0L : targetId.longValue());
        it.putExtra("title", title);
        it.putExtra("source", source);
        if (context instanceof Activity) {
            context.startActivity(it);
            ((Activity) context).overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
        } else {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }

    public static void startChat(String targetId, String source) {
        startChat(AppContext.getContext(), Long.parseLong(targetId), SourceUtils.getSourceText(source), source);
    }

    public static void open(String targetId, String source) {
        startChat(targetId, source);
    }

    public static void openTarget(String targetId, String source) {
        startChat(targetId, source);
    }
}
