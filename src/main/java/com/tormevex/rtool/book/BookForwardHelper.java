/*
 * Static helpers that build intents carrying a book, or a query code and name, and pass them to
 * start. start adds the shared open animation for an Activity caller, or the new-task flag
 * otherwise. finish supplies the matching close animation.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormevex.rtool.R;
import com.tormevex.rtool.book.data.Book;

/** Static navigation between the online book screens, with the shared open/close animations. */
public class BookForwardHelper {

    public static void finish(Activity activity) {
        // Sets only the close transition and does not finish the activity. It takes effect when
        // called right after the activity's own finish().
        activity.overridePendingTransition(0, R.anim.etool_activity_close_out_anim);
    }

    public static void toBookDetailActivity(Context context, Book book) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra("book", book);
        start(context, intent);
    }

    public static void toBookCatalogActivity(Activity activity, Book book) {
        Intent intent = new Intent(activity, BookCatelogActivity.class);
        intent.putExtra("book", book);
        start(activity, intent);
    }

    public static void toQueryCategoryBookActivity(Activity activity, String code, String name) {
        toQueryActivity(activity, QueryCategoryBookActivity.class, code, name);
    }

    public static void toQueryTypeBookActivity(Activity activity, String code, String name) {
        toQueryActivity(activity, QueryTypeBookActivity.class, code, name);
    }

    private static void toQueryActivity(Activity activity, Class<?> screen, String code, String name) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("type", code);
        intent.putExtra("showType", name);
        start(activity, intent);
    }

    /**
     * Package-private, so book screens such as the reader's openByBookChapterId can share it.
     */
    static void start(Context context, Intent intent) {
        // Any other Context has no transition to override, and starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }
}
