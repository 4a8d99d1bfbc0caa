/*
 * open and openTarget both hand over to startChat(String, String), which parses the id and picks a
 * screen by source. Any source it doesn't name falls through to startChat(Context, Long, ...),
 * which starts CommentActivity with the open animation when given an Activity, or in a new task
 * otherwise.
 */
package com.tormevex.rtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormevex.rtool.book.BookDetailActivity;
import com.tormevex.rtool.comment.CommentActivity;
import com.tormevex.rtool.e.SourceUtils;
import com.tormevex.rtool.quanzi.QuanziForwardHelper;
import com.tormevex.rtool.readfollow.FollowReadDetailActivity;

/**
 * Opens the comment screen (CommentActivity) of one target, or the target itself: a book, a person, a read-along item.
 */
public class ChatHelper {

    public static void startChat(Context context, Long targetId, String title, String source) {
        Intent it = new Intent(context, CommentActivity.class);
        // A null id is sent as 0, so the extra is always a long.
        it.putExtra("targetId", targetId == null ? 0L : targetId.longValue());
        it.putExtra("title", title);
        it.putExtra("source", source);
        // Only an Activity can override the transition, and starting an activity from any other
        // Context, such as the application, needs FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Activity) {
            context.startActivity(it);
            ((Activity) context).overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
        } else {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }

    /** The commented thing: its own screen where the app has one, else its comment screen. */
    public static void startChat(String targetId, String source) {
        // This is the application context, so the fallback call below always takes the new-task
        // branch.
        Context context = AppContext.getContext();
        // The id is parsed before dispatch, so a null or non-numeric id throws
        // NumberFormatException, even for the sources that pass the string on.
        long id = Long.parseLong(targetId);
        if ("book".equals(source)) {
            BookDetailActivity.openBookDetail(id, context);
        } else if ("person".equals(source)) {
            QuanziForwardHelper.toQuanziIndexActivity(context, targetId);
        } else if ("followread".equals(source)) {
            FollowReadDetailActivity.open(targetId, context);
        } else {
            // Any other source, null included, opens the comment screen, titled with SourceUtils'
            // text for that source.
            startChat(context, id, SourceUtils.getSourceText(source), source);
        }
    }

    public static void open(String targetId, String source) {
        startChat(targetId, source);
    }

    public static void openTarget(String targetId, String source) {
        startChat(targetId, source);
    }
}
