/*
 * Robolectric tests for the batch share screen, which lists books from the shelf for the user to
 * edit, remove and share in one step. setUp logs in and shelves an EPUB and a .txt. open()
 * launches the screen through its forward helper and idles until the list is loaded. The first
 * test edits a row in EditShareBookActivity, removes the other and checks that the server receives
 * only the edited book. The second shows that Back discards removals, since a reopened screen
 * lists both books again, and that a failed upload hides the spinner without closing the screen.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.localbook.Books;
import com.tormevex.rtool.localbook.data.LocalBookMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7 job 9: the staged books are edited, thinned out and shared at once; leaving the screen drops the staging. */
@RunWith(RobolectricTestRunner.class)
public class ShareBookListActivityTest {
    /**
     * Bare launcher activity whose started intents are read back to build the screens under test.
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        Books.reset();
        TestEnv.startServer();
        TestEnv.login("QQTEST_SHARE2", "批量分享者");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Books.dir("Books");
        ShareBookActivityTest.shelve(Books.epub(dir, "wang.epub", "辋川集"));
        // The pause separates the two saves in time; the list then shows the later one, 长篇, at row
        // 0.
        Thread.sleep(5);
        // The .txt is saved by path directly, without the open step that shelve performs for the
        // EPUB.
        LocalBookMgr.getLocalBookMgr().saveLocalBook(Books.txt(dir, "长篇.txt", "UTF-8", 5, "第一章 起").getPath());
    }

    ActivityController<ShareBookListActivity> open() {
        DuShuForwardHelper.toShareBookListActivity(host);
        ActivityController<ShareBookListActivity> c = Robolectric.buildActivity(ShareBookListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // The list is loaded asynchronously; 200 ms of main-looper time lets it settle before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return c;
    }

    static String titleAt(ShareBookListActivity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.xListView);
        // Binds row i through the adapter with no recycled view, so titles can be read without the
        // list being laid out.
        return ((TextView) a.mAdapter.getView(i, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void editsRemovesAndSharesTheStagedBooks() {
        ActivityController<ShareBookListActivity> c = open();
        ShareBookListActivity a = c.get();
        // the location client stops once its fix has come; the fix is kept for the share below
        assertFalse(((LocationClient) ReflectionHelpers.getField(PositionMgr.getPositionMgr(a), "client")).isStarted());
        assertEquals(2, a.mAdapter.getCount());
        assertEquals("长篇", titleAt(a, 0));
        ListView list = (ListView) a.findViewById(R.id.xListView);
        // List position 2 is adapter row 1, the EPUB, as the author 王维 in the edit screen shows;
        // list positions here run one ahead of adapter rows.
        list.performItemClick(null, 2, 2);
        Intent edit = shadowOf(a).getNextStartedActivity();
        EditShareBookActivity e = Robolectric.buildActivity(EditShareBookActivity.class, edit).setup().get();
        // The author is filled from the EPUB's dc:creator.
        assertEquals("王维", ((TextView) e.findViewById(R.id.author)).getText().toString());
        ((TextView) e.findViewById(R.id.title)).setText("辋川集选");
        ((TextView) e.findViewById(R.id.content)).setText("二十首");
        e.findViewById(R.id.ok).performClick();
        assertTrue(e.isFinishing());
        // Pausing and resuming makes the screen reload the staged books, so the edit made in the
        // other activity appears at row 1.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("辋川集选", titleAt(a, 1));
        // removed after the list was loaded: it must not be uploaded
        a.mAdapter.getView(0, null, list).findViewById(R.id.clearRL).performClick();
        assertEquals(1, a.mAdapter.getCount());

        // Only the one remaining row is uploaded, and the server keeps the edited title, with the
        // content field stored as the subtitle.
        a.findViewById(R.id.share).performClick();
        TestEnv.await(() -> "导入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.isFinishing());
        List<Book> mine = (List<Book>) TestEnv.call(l -> DushuDataMan.getDataMan().listMyShareBook(l));
        assertEquals(1, mine.size());
        assertEquals("辋川集选", mine.get(0).getTitle());
        assertEquals("二十首", mine.get(0).getSubtitle());
        assertTrue(mine.get(0).getMainImage().startsWith("http"));
    }

    @Test
    public void backDropsTheStagingAndAFailedUploadStopsTheSpinner() {
        ShareBookListActivity a = open().get();
        ListView list = (ListView) a.findViewById(R.id.xListView);
        // Row 0 is removed before Back, to check that leaving the screen drops the removal too.
        a.mAdapter.getView(0, null, list).findViewById(R.id.clearRL).performClick();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());

        ShareBookListActivity b = open().get();
        // A fresh screen lists both books again, so the removal only changed the earlier screen's
        // staging.
        assertEquals(2, b.mAdapter.getCount());
        // With the server stopped, the upload fails after the spinner has been shown.
        ReplacementServer.stop();
        b.findViewById(R.id.share).performClick();
        assertTrue(b.progressDialog.isShowing());
        // String.valueOf turns the null returned before any toast into "null", so the poll never
        // throws; endsWith allows any prefix the failure message carries.
        TestEnv.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("上传失败，请重新操作"));
        TestEnv.await(() -> !b.progressDialog.isShowing());
        // On failure the screen stays open so the user can retry.
        assertFalse(b.isFinishing());
    }
}
