/*
 * Drives the chapter catalogue the way a user reaches it. setUp seeds a fresh server with no extra
 * books and opens book 1's detail from a bare host activity. It then clicks the catalogue button
 * and builds the catalogue activity from the intent that click started. The first test checks the
 * title and the chapter rows, then taps a chapter and follows both the reader intent and the saved
 * reading position. The second downloads one chapter through its row button, then all chapters
 * through the menu, checking toasts, button visibility and BookDataMan's chapter cache.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.BookDataMan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 5: the catalogue from the detail screen: chapters, opening one, downloads into the chapter cache. */
@RunWith(RobolectricTestRunner.class)
public class BookCatelogActivityTest {
    /**
     * Built anew in setUp for every test, from the intent the detail screen's catalogue button
     * starts, so it always shows book 1.
     */
    BookCatelogActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // BookTests.start also deletes the chapter cache, so no chapter of book 1 is cached when a
        // test begins.
        BookTests.start(0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BookDetailActivity.openBookDetail(1L, host);
        BookDetailActivity detail = BookTests.next(host, BookDetailActivity.class);
        detail.findViewById(R.id.catalogBtn).performClick();
        activity = BookTests.next(detail, BookCatelogActivity.class);
        list = (ListView) activity.findViewById(R.id.xListView);
    }

    @Test
    public void listsChaptersAndOpensTheTappedOneInTheReader() {
        assertEquals("论语", BookTests.text(activity, R.id.titleText));
        // Each chapter gives a title and a size text in turn, so two chapters give four texts.
        assertEquals(Arrays.asList("学而第一", "39B", "为政第二", "22B"), TestEnv.texts(list));
        // Tapping position 1 leads to the extra "chapter" 102 and to last position 1 in the checks
        // below.
        BookTests.tap(list, 1);
        Intent reader = BookTests.started(activity);
        assertEquals(BookBrowserActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(102L, reader.getLongExtra("chapter", 0));
        // The position is polled under the book id "1" with TestEnv.await rather than asserted
        // once.
        TestEnv.await(() -> BookDataMan.getBookDataMan().getBookInfo("1").getLastPos() == 1);
    }

    @Test
    public void downloadsOneChapterThenAll() {
        // The button of row 1; row 0's button is checked afterwards to show that only the tapped
        // chapter was fetched.
        final View button = list.getChildAt(1).findViewById(R.id.downloadBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals("开始下载，请稍等", ShadowToast.getTextOfLatestToast());
        // The download ends after the click returns, so the test waits for the button to hide
        // before reading the cache.
        TestEnv.await(() -> button.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.downloadBtn).getVisibility());
        assertEquals("子曰：为政以德，譬如北辰，居其所而众星共之。", BookDataMan.getBookDataMan()
                .getCacheChapterContent(1L, activity.book.getChapters().get(1)));

        // Chapter 101 is confirmed uncached first, so the wait below shows that "下载全部" fetched it.
        assertFalse(BookDataMan.getBookDataMan().isExistBookChapterCache(1L, 101L));
        TestEnv.click(activity, "下载全部");
        assertEquals("正在下载，请稍等", ShadowToast.getTextOfLatestToast());
        TestEnv.await(() -> BookDataMan.getBookDataMan().isExistBookChapterCache(1L, 101L));
        // Row 0's button hides too once its chapter is fetched.
        TestEnv.await(() -> list.getChildAt(0).findViewById(R.id.downloadBtn).getVisibility() == View.GONE);
    }
}
