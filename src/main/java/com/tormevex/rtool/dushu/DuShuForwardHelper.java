/*
 * Static navigation helpers. Each one builds an explicit Intent for a single screen and adds any
 * passed object as an extra under a fixed key. It then starts the screen and applies the app's
 * open transition. finish supplies only the close animation. toQuanziDetailActivity differs: it
 * takes a plain Context, starts a new task and applies no transition.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.HistoryReadActivity;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.localbook.data.LocalBook;

public class DuShuForwardHelper {
    /**
     * Sets only the close animation (no enter animation, close_out on exit); the caller must
     * finish the activity itself. overridePendingTransition affects the transition that comes
     * right after it is called.
     */
    public static void finish(Activity activity) {
        activity.overridePendingTransition(0, R.anim.etool_activity_close_out_anim);
    }

    /**
     * Passes the group under key "group". toQuanziShareBookActivity and toQuanziDetailActivity
     * pass the same type under "quanzi", so each receiving screen reads its own key.
     */
    public static void toQuanziGroupFriendActivity(Activity activity, DuShuGroup quanzi) {
        Intent intent = new Intent(activity, QuanziGroupFriendActivity.class);
        intent.putExtra("group", quanzi);
        activity.startActivity(intent);
        // Called right after startActivity so the open animation applies to this launch.
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    /**
     * The Book goes under key "book".
     */
    public static void toAddBookCommentActivity(Activity activity, Book book) {
        Intent intent = new Intent(activity, AddBookCommentActivity.class);
        intent.putExtra("book", book);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    /**
     * Two overloads: one passes the LocalBook under "localBook", the other starts the screen with
     * no extra.
     */
    public static void toShareBookActivity(Activity activity, LocalBook localBook) {
        Intent intent = new Intent(activity, ShareBookActivity.class);
        intent.putExtra("localBook", localBook);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    public static void toShareBookActivity(Activity activity) {
        Intent intent = new Intent(activity, ShareBookActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }


    public static void toQuanziShareBookActivity(Activity activity, DuShuGroup quanzi) {
        Intent intent = new Intent(activity, QuanziShareBookActivity.class);
        intent.putExtra("quanzi", quanzi);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);

    }

    public static void toAddQuanziActivity(Activity activity, DuShuGroup quanzi) {
        Intent intent = new Intent(activity, AddQuanziActivity.class);
        intent.putExtra("group", quanzi);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);

    }

    public static void toFavorQuanziActivity(Activity activity) {
        Intent intent = new Intent(activity, FavorQuanziActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    public static void toMyShareBookActivity(Activity activity) {
        Intent intent = new Intent(activity, MyShareBookActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    public static void toMyQuanziActivity(Activity activity) {
        Intent intent = new Intent(activity, MyQuanziActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    public static void toMyNoteActivity(Activity activity) {
        Intent intent = new Intent(activity, MyNoteActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);

    }

    public static void toBookMallTabActivity(Activity activity) {
        Intent intent = new Intent(activity, BookMallTabActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);

    }

    /**
     * Same target screen and transition as toBookMallTabActivity.
     */
    public static void toBookMallTabActivityNew(Activity activity) {
        Intent intent = new Intent(activity, BookMallTabActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    /**
     * Because any Context is accepted, FLAG_ACTIVITY_NEW_TASK is added, which Android requires
     * when starting an activity from outside an Activity. No transition is applied, since Context
     * has no overridePendingTransition.
     */
    public static void toQuanziDetailActivity(Context context, DuShuGroup quanzi) {
        Intent intent = new Intent(context, QuanziDetailActivity.class);
        intent.putExtra("quanzi", quanzi);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void toShareBookListActivity(Activity activity) {
        Intent intent = new Intent(activity, ShareBookListActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    /**
     * Passes the LocalBook under "localBook", the same key toShareBookActivity uses, and starts
     * the screen with startActivity.
     */
    public static void toEditShareBookActivity(Activity activity, LocalBook localBook, int requestCode) {
        Intent intent = new Intent(activity, EditShareBookActivity.class);
        intent.putExtra("localBook", localBook);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }

    /**
     * Opens the reading-history screen with the standard open transition.
     */
    public static void toHistoryReadActivity(Activity activity) {
        Intent intent = new Intent(activity, HistoryReadActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }




}
