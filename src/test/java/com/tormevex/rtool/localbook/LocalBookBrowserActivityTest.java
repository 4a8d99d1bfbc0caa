/*
 * Robolectric tests of the local-book reader. It is opened on a three-chapter .txt and driven by
 * synthetic taps across the screen width, then by its bookmark, table-of-contents, day/night and
 * font-size controls. started waits for the next launched reader and builds it from its intent.
 * tap sends a down/up pair at a fraction of the screen width. The test checks the reader's labels,
 * the position and bookmarks saved in BookDataMan, the settings in SystemDataMan, and that a
 * font-size change reopens the book where the reader was.
 */
package com.tormevex.rtool.localbook;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.UIHelper;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookMark;
import com.tormevex.rtool.book.data.SystemDataMan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the reader pages by taps in thirds, keeps its position, switches day/night and font size, and jumps by
 * bookmark and table of contents. JavaScript does not run here, so a chapter counts 0 pages and a right tap turns
 * the chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBookBrowserActivityTest {
    Activity host;
    File book;

    @Before
    public void setUp() throws Exception {
        Books.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Three chapters of five lines each, so the reader shows three chapters, one per heading.
        book = Books.txt(Books.dir("Books"), "三章.txt", "UTF-8", 5, "第一章 甲", "第二章 乙", "第三章 丙");
    }

    static LocalBookBrowserActivity started(Activity from) {
        // The reader is launched asynchronously, so this polls until an intent has been started
        // before taking it.
        TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(LocalBookBrowserActivity.class, intent).setup().get();
    }

    static void tap(LocalBookBrowserActivity a, float part) {
        // Tapping at 0.1, 0.5 and 0.9 of the width hits the left, middle and right thirds. The
        // fixed y of 300 and the 50 ms between down and up form a tap.
        float x = UIHelper.getScreenWidth(a) * part;
        long t = SystemClock.uptimeMillis();
        a.mCurEpubWebView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        a.mCurEpubWebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void readsPagesMarksJumpsAndKeepsItsPlace() {
        LocalBookBrowserActivity.open(book.getPath(), host);
        LocalBookBrowserActivity a = started(host);
        assertEquals("三章", text(a, R.id.bannerTitle));
        assertEquals("第一章 甲", text(a, R.id.chapterInfo));
        assertEquals("1/0", text(a, R.id.pageInfo));
        tap(a, 0.1f);
        // A left tap on the first page of the first chapter cannot go back, and the reader says
        // so.
        assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
        tap(a, 0.5f);
        // A middle tap shows the title bar; the right tap that follows hides it again while
        // turning the chapter.
        assertEquals(View.VISIBLE, a.findViewById(R.id.titleContainer).getVisibility());

        tap(a, 0.9f);
        assertEquals("第二章 乙", text(a, R.id.chapterInfo));
        assertEquals(View.GONE, a.findViewById(R.id.titleContainer).getVisibility());
        String id = book.getPath();
        // The position is saved asynchronously; lastPos 1 is the second chapter, counting from 0.
        TestEnv.await(() -> BookDataMan.getBookDataMan().getlocalBookInfo(id).getLastPos() == 1);

        a.findViewById(R.id.addBookMarkBtn).performClick();
        List<BookMark> marks = BookDataMan.getBookDataMan().getBookMarks(id);
        assertEquals(1, marks.size());
        // The label joins the chapter title with the 1-based page.
        assertEquals("第二章 乙 第1页", marks.get(0).getLabel());
        ListView markList = (ListView) a.findViewById(R.id.bookMarksList);
        // The bookmark list shows two rows for the single mark.
        assertEquals(2, markList.getAdapter().getCount());

        ListView toc = (ListView) a.findViewById(R.id.navigationList);
        // Position 3 in the table of contents opens the third chapter.
        toc.performItemClick(null, 3, 3);
        assertEquals("第三章 丙", text(a, R.id.chapterInfo));
        // Position 1 in the bookmark list jumps back to the marked chapter.
        markList.performItemClick(null, 1, 1);
        assertEquals("第二章 乙", text(a, R.id.chapterInfo));
        // On a page that already has a mark, the same button removes it, leaving none.
        a.findViewById(R.id.addBookMarkBtn).performClick();
        assertEquals(0, BookDataMan.getBookDataMan().getBookMarks(id).size());

        a.findViewById(R.id.yejianmoshi).performClick();
        // The night button stores mode 1 and relabels itself to offer day mode.
        assertEquals(1, SystemDataMan.getSystemDataMan().getDayNight());
        assertEquals("日间", text(a, R.id.moshiText));

        // a font size reopens the book: the new reader starts at the saved chapter, in that size
        a.findViewById(R.id.wordSizeBtn).performClick();
        // The large size stores 2 and closes this reader; its successor uses 24px.
        a.wordSizePopupWindow.getContentView().findViewById(R.id.TB_big).performClick();
        assertTrue(a.isFinishing());
        assertEquals(2, SystemDataMan.getSystemDataMan().getBookFontSize());
        LocalBookBrowserActivity b = started(a);
        assertEquals("第二章 乙", text(b, R.id.chapterInfo));
        assertTrue(b.mCurEpubWebView.loadFont().contains("font-size:24px"));
    }
}
