/*
 * Robolectric tests drive the single-book share screen against the test server started by TestEnv.
 * Each test starts with the local-book singletons reset, a test user logged in and one EPUB
 * shelved. The helpers pick rows in list dialogs, confirm alert dialogs and open the share screen
 * with that book chosen, waiting until its cover and file URLs are recorded. The tests check three
 * things: a full share shows up in the user's list, in search and in detail; a second book picked
 * mid-upload keeps each upload apart; and a missing title or removed cover is refused.
 */
package com.tormevex.rtool.dushu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookData;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BooksList;
import com.tormevex.rtool.localbook.Books;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookMgr;
import com.tormevex.rtool.localbook.data.OpenBookResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7 job 8: one local book shared with its evaluation and cover shows in my shared books, in search and in its detail. */
@RunWith(RobolectricTestRunner.class)
public class ShareBookActivityTest {
    /**
     * A bare activity that launches the screens, so the forward helper's intent can be read back
     * with shadowOf(host).getNextStartedActivity() and built exactly as the app sends it.
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        // Order matters: the shelf singleton is cleared before shelve writes a book, so the book
        // goes into this test's database rather than one held from an earlier test.
        Books.reset();
        TestEnv.startServer();
        // The share lists checked below are read for this logged-in test user.
        TestEnv.login("QQTEST_SHARE1", "分享者");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The title 辋川集 comes from the EPUB metadata; openWithBook, the search and the detail
        // checks all rely on it.
        shelve(Books.epub(Books.dir("Books"), "wang.epub", "辋川集"));
    }

    /** Imports a book to the shelf as the import screen does (opened first, for its title and cover). */
    static void shelve(File file) {
        // openLocalBook reports through a callback, so a one-element array acts as a flag the
        // lambda can set; await polls it until saveLocalBook has run.
        final boolean[] done = {false};
        // The LocalBook saved here is the parsed one, so the title and cover come from the file's
        // contents, not its name.
        LocalBookMgr.getLocalBookMgr().openLocalBook(file.getPath(), (OpenBookResult r, LocalBook b) -> {
            LocalBookMgr.getLocalBookMgr().saveLocalBook(b);
            done[0] = true;
        });
        TestEnv.await(() -> done[0]);
    }

    static void pick(int position) {
        // Takes the newest dialog and treats the first child of its content frame as the ListView.
        // The same helper serves the book, category and type pickers.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
    }

    static void confirm() {
        // Idling the main looper for 200 ms lets work posted by the click, such as toasts or
        // finish, run before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    ShareBookActivity openWithBook() {
        DuShuForwardHelper.toShareBookActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ShareBookActivity a = Robolectric.buildActivity(ShareBookActivity.class, intent).setup().get();
        // The book button opens a list dialog; row 1 is the shelved book, as the title check below
        // confirms.
        a.findViewById(R.id.bookSelectBtn).performClick();
        pick(1);
        assertEquals("辋川集", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // The upload finishes asynchronously. Waiting for the image URL, exactly one server file
        // URL and the dismissed progress dialog ensures submit sees a finished upload.
        TestEnv.await(() -> a.imgUrl != null && a.serverFileUrlMap.size() == 1 && !a.progressDialog.isShowing());
        return a;
    }

    @Test
    public void sharesOneLocalBook() {
        TestEnv.call(l -> DushuDataMan.getDataMan().listCategorys(l)); // as the category tabs load them
        ShareBookActivity a = openWithBook();
        // Category row 1 and type row 2 give 文学 and 诗词, which the category/type check further down
        // reads back from the server.
        a.findViewById(R.id.categoryText).performClick();
        pick(1);
        a.findViewById(R.id.typeText).performClick();
        pick(2);
        assertEquals("诗词", ((TextView) a.findViewById(R.id.typeText)).getText().toString());
        ((TextView) a.findViewById(R.id.content)).setText("诗中有画");
        // Submit asks for confirmation first; only after the positive button does the share start,
        // ending with the 导入成功 toast and the screen finishing.
        a.findViewById(R.id.submitBtn).performClick();
        confirm();
        TestEnv.await(() -> "导入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.isFinishing());

        // TestEnv.call turns the listener-style data-manager query into a returned value, read
        // here as the user's shared books.
        List<Book> mine = (List<Book>) TestEnv.call(l -> DushuDataMan.getDataMan().listMyShareBook(l));
        assertEquals(1, mine.size());
        Book shared = mine.get(0);
        assertEquals("辋川集", shared.getTitle());
        assertEquals("文学/诗词", shared.getCategory() + "/" + shared.getType());
        // The URL is the assertion message, so a failure shows what was stored instead of an http
        // address.
        assertTrue(shared.getMainImage(), shared.getMainImage().startsWith("http"));
        // A search for the title's first two characters, page 0, must return the shared book
        // first, matched by id.
        BooksList found = (BooksList) TestEnv.call(l -> BookDataMan.getBookDataMan().queryBook("辋川", 0, l));
        assertEquals(shared.getId(), found.getDatas().get(0).getId());
        BookData detail = (BookData) TestEnv.call(l -> BookDataMan.getBookDataMan().pullBookByBookId(shared.getId(), l));
        // Two chapters, matching the two navPoints that Books.epub writes.
        assertEquals(2, detail.getDatas().getChapters().size());
    }

    /** Requests of the app's HTTP client that are at the given step (a method in their stack). */
    static long requests(String step) {
        // A snapshot across every JVM thread whose stack, rendered as text, contains the step
        // name. For example, two threads blocked in doReceiveResponse give 2. Callers poll it with
        // await because the count changes as requests progress.
        return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains(step)).count();
    }

    @Test
    public void aBookPickedWhileAnotherUploadsKeepsEachUploadUnderItsOwnBook() throws Exception {
        // A second shelved book, so pick(2) can select a different book than pick(1).
        shelve(Books.epub(Books.dir("Books"), "qiu.epub", "秋兴"));
        DuShuForwardHelper.toShareBookActivity(host);
        ShareBookActivity a = Robolectric.buildActivity(ShareBookActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Waits until no HTTP client thread is working, so the count below sees only the first
        // picked book's requests.
        TestEnv.await(() -> requests("AbstractHttpClient.doExecute") == 0);
        // the server answers nothing meanwhile, so the first book is still uploading when the second is picked
        synchronized (ReflectionHelpers.<Object>getStaticField(ReplacementServer.class, "running")) {
            a.findViewById(R.id.bookSelectBtn).performClick();
            pick(1);
            // Waiting for exactly two pending responses ensures the second pick lands mid-upload,
            // not before the upload started.
            TestEnv.await(() -> requests("doReceiveResponse") == 2); // its cover and book are sent
            a.findViewById(R.id.bookSelectBtn).performClick();
            pick(2);
        }
        // Both books end up with an entry, and the one now selected has its own, so late answers
        // for the first book did not land under the second.
        TestEnv.await(() -> a.serverFileUrlMap.size() == 2);
        assertTrue(a.serverFileUrlMap.containsKey(a.localPath));
    }

    @Test
    public void refusesWithoutABookOrAfterTheCoverIsRemoved() {
        DuShuForwardHelper.toShareBookActivity(host);
        ShareBookActivity empty = Robolectric.buildActivity(ShareBookActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // With no book picked, the title field is empty, so confirming the submit is refused with
        // 书名不能为空.
        empty.findViewById(R.id.submitBtn).performClick();
        confirm();
        assertEquals("书名不能为空", ShadowToast.getTextOfLatestToast());

        ShareBookActivity a = openWithBook();
        ((TextView) a.findViewById(R.id.content)).setText("诗中有画");
        // Tapping the add-image control while a cover is shown removes it, hiding the image view
        // and clearing imgUrl as asserted below.
        a.findViewById(R.id.addBookImage).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.bookImage).getVisibility());
        a.findViewById(R.id.submitBtn).performClick();
        confirm();
        assertEquals("图片不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(a.imgUrl);
        // The user's share list stays empty, so the refused submit never reached the server.
        assertTrue(((List<?>) TestEnv.call(l -> DushuDataMan.getDataMan().listMyShareBook(l))).isEmpty());
    }
}
