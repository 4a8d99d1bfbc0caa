/*
 * Robolectric tests that drive the online reader against the replacement server. They open a
 * book's detail screen from a bare host activity, start the reader through its button, and check
 * chapter titles, the HTML the WebView last loaded, toasts and saved state. Page text arrives from
 * worker threads, so checks on it go through TestEnv.await.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.SystemDataMan;
import com.tormevex.rtool.localbook.data.HSQLDataMan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the online reader from the detail screen's read button. */
@RunWith(RobolectricTestRunner.class)
public class BookBrowserActivityTest {
    /**
     * A bare activity used only to launch the detail screen.
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        BookTests.start(0);
        // An empty history makes the book read in the test the first entry checked later.
        HSQLDataMan.getDbDataManager().deleteHistoryRead();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    BookDetailActivity detail(long id) {
        BookDetailActivity.openBookDetail(id, host);
        return BookTests.next(host, BookDetailActivity.class);
    }

    static BookBrowserActivity read(BookDetailActivity detail) {
        detail.findViewById(R.id.readBtn).performClick();
        return BookTests.next(detail, BookBrowserActivity.class);
    }

    static String page(BookBrowserActivity reader) {
        // Null until the reader has loaded any HTML; it is returned as an empty string so
        // contains() checks keep waiting.
        ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) reader.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        return last == null ? "" : last.data;
    }

    /** A tap at a share of the page's width; Robolectric's WebView has no size, so a sized view stands in. */
    static void tapAt(BookBrowserActivity reader, float share) {
        View page = new View(reader);
        page.layout(0, 0, 300, 400);
        // The reader's touch listener is read from View's private listener holder, since there is
        // no getter for it.
        View.OnTouchListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(reader.findViewById(R.id.webview),
                "mListenerInfo"), "mOnTouchListener");
        // ACTION_UP at x = 300 times share: 0.9 gives 270 of 300 and turns forward, 0.1 gives 30
        // and turns back.
        tap.onTouch(page, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300 * share, 100, 0));
    }

    @Test
    public void readsPagesOnThenContinuesWhereItStopped() {
        BookDetailActivity detail = detail(1L);
        // A book that was never opened shows 阅读 rather than 继续阅读.
        assertEquals("阅读", BookTests.text(detail, R.id.readBtn));
        final BookBrowserActivity reader = read(detail);
        assertEquals("论语", BookTests.text(reader, R.id.bannerTitle));
        assertEquals("学而第一", BookTests.text(reader, R.id.chapterInfo));
        TestEnv.await(() -> page(reader).contains("子曰：学而时习之"));
        // These are the initial font size and color string, checked again after the settings
        // change below.
        assertTrue(page(reader).contains("font-size:20px;") && page(reader).contains("#F0EBE5"));
        assertEquals("论语", HSQLDataMan.getDbDataManager().listHistoryRead().get(0).getTitle());

        // Book 1 has two chapters on this server, so the second right tap has nowhere to go and
        // only shows a toast.
        tapAt(reader, 0.9f);
        assertEquals("为政第二", BookTests.text(reader, R.id.chapterInfo));
        TestEnv.await(() -> page(reader).contains("为政以德"));
        tapAt(reader, 0.9f);
        assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
        tapAt(reader, 0.1f);
        assertEquals("学而第一", BookTests.text(reader, R.id.chapterInfo));

        // The page button opens the chapter list, whose row 1 is the second chapter.
        reader.findViewById(R.id.pageBtn).performClick();
        BookTests.tap((ListView) reader.findViewById(R.id.navigationList), 1);
        assertEquals("为政第二", BookTests.text(reader, R.id.chapterInfo));
        // The font size is set directly and shows up only when the mode switch re-renders the
        // page.
        SystemDataMan.getSystemDataMan().setBookFontSize(3);
        reader.findViewById(R.id.yejianmoshi).performClick();
        assertEquals(1, SystemDataMan.getSystemDataMan().getDayNight());
        assertEquals("日间", BookTests.text(reader, R.id.moshiText));
        assertTrue(page(reader).contains("font-size:28px;") && page(reader).contains("#2b2b2b"));

        // The last position is saved asynchronously, so the test waits for it before reopening.
        TestEnv.await(() -> BookDataMan.getBookDataMan().getBookInfo("1").getLastPos() == 1);
        detail = detail(1L);
        // A saved position turns the button into 继续阅读, and the reader resumes at the second
        // chapter.
        assertEquals("继续阅读", BookTests.text(detail, R.id.readBtn));
        assertEquals("为政第二", BookTests.text(read(detail), R.id.chapterInfo));
    }

    @Test
    public void withoutTheServerTheTextOrTheBookFailsToLoad() {
        BookDetailActivity detail = detail(3L);
        // The server is stopped after the detail screen has loaded, so only the reader's text
        // request fails.
        ReplacementServer.stop();
        read(detail);
        TestEnv.await(() -> "读取文章数据失败".equals(ShadowToast.getTextOfLatestToast()));

        // With the cache gone, the book itself has to come from the server, and that load fails.
        BookDataMan.getBookDataMan().deleteCache();
        detail.findViewById(R.id.readBtn).performClick();
        TestEnv.await(() -> "加载图书失败".equals(ShadowToast.getTextOfLatestToast()));
        // read() above already consumed the first reader start, so null means the second tap
        // started nothing.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
