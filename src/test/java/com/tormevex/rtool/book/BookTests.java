package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the online-book tests. */
final class BookTests {
    private BookTests() {
    }

    /** A fresh server, seeded with n more books "测试书i" (id 900+i, type 武侠, special type lianzai), and no chapter cache. */
    static void start(int n) throws Exception {
        BookDataMan.getBookDataMan().deleteCache();
        Gson gson = new Gson();
        Map<String, Object> seed = gson.fromJson(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()),
                StandardCharsets.UTF_8), Map.class);
        for (int i = 0; i < n; i++) {
            ((List<Object>) seed.get("books")).add(gson.fromJson("{'id':" + (900 + i) + ",'title':'测试书" + i
                    + "','typeCode':'wuxia','_specials':['lianzai'],'chapters':[{'content':'正文'}]}", Map.class));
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

    /** The shelf database outlives a test. */
    static void clearShelf() {
        for (Book b : BookHSQLDataMan.getDbDataManager().listFavoriteSimpleBook()) {
            BookHSQLDataMan.getDbDataManager().deleteFavoriteBook(b);
        }
    }

    static Intent started(Activity from) {
        TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Creates the screen the activity starts next. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs what is due on the main looper, layout frames included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row at a list position (header rows counted). */
    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
    }

    static void longTap(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** The load-more footer of an EListView, its last row. */
    static TextView footer(ListView list) {
        return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Picks an entry of the ListDialog shown last. */
    static void pick(String entry) {
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                tap(list, i);
            }
        }
        TestEnv.await(() -> true);
    }
}
