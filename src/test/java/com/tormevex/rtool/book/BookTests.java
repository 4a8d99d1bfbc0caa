package com.tormevex.rtool.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.db.BookHSQLDataMan;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the online-book tests: server with extra seeded books, screens opened as the app starts them, texts. */
final class BookTests {
    private BookTests() {
    }

    /** A fresh server and an empty chapter cache; with n extra books "测试书0".. (ids 900..) of type 武侠 and special type "lianzai". */
    static void start(int n) throws Exception {
        BookDataMan.getBookDataMan().deleteCache();
        Gson gson = new Gson();
        Map<String, Object> seed = gson.fromJson(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()),
                StandardCharsets.UTF_8), Map.class);
        List<Object> books = (List<Object>) seed.get("books");
        for (int i = 0; i < n; i++) {
            books.add(gson.fromJson("{'id':" + (900 + i) + ",'title':'测试书" + i + "','author':'试者','typeCode':'wuxia',"
                    + "'_specials':['lianzai'],'chapters':[{'chapter':" + (9000 + i) + ",'name':'一','content':'正文" + i + "'}]}", Map.class));
        }
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), gson.toJson(seed).getBytes(StandardCharsets.UTF_8));
        System.setProperty("rtool.seed", file.getPath());
        try {
            TestEnv.startServer();
        } finally {
            System.clearProperty("rtool.seed");
        }
    }

    /** Empties the shelf (its database outlives a test). */
    static void clearShelf() {
        for (Book b : BookHSQLDataMan.getDbDataManager().listFavoriteSimpleBook()) {
            BookHSQLDataMan.getDbDataManager().deleteFavoriteBook(b);
        }
    }

    /** Waits for the screen the activity starts next, checks its class and creates it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent started(Activity from) {
        TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs what is due on the main looper, frames (layout) included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
    }

    /** Taps the adapter row at position (list positions, header rows included). */
    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
    }

    static void longTap(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** The load-more footer of an EListView (its last row). */
    static TextView footer(ListView list) {
        return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Picks the entry of the ListDialog shown last. */
    static void pick(String entry) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                tap(list, i);
                TestEnv.await(() -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }
}
