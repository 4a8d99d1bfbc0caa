/*
 * Tests the book detail screen as reached through BookDetailActivity.openBookDetail, which starts
 * the detail activity from a host activity. The open helper builds the detail activity from the
 * intent that was started. setUp gives each test a fresh seeded server and an empty shelf. The
 * tests cover the shown fields, related books and paged comments; the shelf toggle, category and
 * comment links, sharing, and the sharer's page with and without login; unknown ids with the
 * server running and stopped; and the download-all button. Comments are posted through
 * DushuDataMan before the screen loads them.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.db.BookHSQLDataMan;
import com.tormevex.rtool.dushu.AddBookCommentActivity;
import com.tormevex.rtool.dushu.DushuDataMan;
import com.tormevex.rtool.login.LoginMainActivity;
import com.tormevex.rtool.quanzi.QuanziIndexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the book detail, opened by id as the search list does. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {
    /**
     * A bare activity used only as the starting point for openBookDetail, so that the intent it
     * starts can be read from it.
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        BookTests.start(0);
        BookTests.clearShelf();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Suits only ids that lead to a screen, since BookTests.next waits for a started intent and
     * asserts its class. The unknown-id case calls openBookDetail directly instead.
     */
    BookDetailActivity open(long id) {
        BookDetailActivity.openBookDetail(id, host);
        return BookTests.next(host, BookDetailActivity.class);
    }

    /**
     * Posts a comment on book "1" and waits for its callback through TestEnv.call, expecting the
     * success message "操作成功".
     */
    static void comment(String text) {
        assertEquals("操作成功", TestEnv.call(l -> DushuDataMan.getDataMan().shareBookComment(text, "1", null, l)));
    }

    @Test
    public void showsTheBookItsRelatedBooksAndComments() throws Exception {
        TestEnv.login("QQBOOK0001", "读者甲");
        // Posted before the screen opens, so the first comment load already finds one.
        comment("第一条书评");
        final BookDetailActivity activity = open(1L);
        // The chapter count is asserted at once, while the author text is awaited.
        assertEquals("2个章节", BookTests.text(activity, R.id.chapterNumText));
        TestEnv.await(() -> BookTests.text(activity, R.id.authorText).equals("作者：孔子弟子"));
        assertEquals("论语", BookTests.text(activity, R.id.titleText));
        // 61B is the sum of the catalogue's chapter sizes for book 1, 39B plus 22B.
        assertEquals("大小：61B", BookTests.text(activity, R.id.sizeText));
        assertEquals("文学", BookTests.text(activity, R.id.mainCatagoryText));
        assertEquals("古典", BookTests.text(activity, R.id.seconCatagoryText));
        assertEquals("记录孔子及其弟子言行的语录体著作。", BookTests.text(activity, R.id.descText));

        final GridView related = (GridView) activity.findViewById(R.id.relevantBookList);
        // Related books arrive separately; book 1 has exactly one, and tapping it starts another
        // detail screen.
        TestEnv.await(() -> related.getCount() == 1);
        BookTests.tap(related, 0);
        assertEquals("唐诗三百首", BookTests.next(activity, BookDetailActivity.class).book.getTitle());

        // Comments load after the screen appears, and the header is shown once there is one.
        TestEnv.await(() -> activity.mAdapter.getCount() == 1);
        assertTrue(activity.commentHeader.isShown());
        comment("第二条书评");
        // onRefresh loads the comments again, and the newest, "第二条书评", comes first.
        activity.onRefresh();
        TestEnv.await(() -> activity.mAdapter.getCount() == 2);
        assertEquals("第二条书评", activity.mAdapter.getItem(0).getContent());
        final TextView more = BookTests.footer(activity.mListView);
        // With both comments already shown, load more adds nothing and collapses the footer to
        // height 0.
        more.performClick();
        TestEnv.await(() -> more.getLayoutParams().height == 0);
        assertEquals(2, activity.mAdapter.getCount());
    }

    @Test
    public void shelfButtonLabelsShareAndTheSharersPage() throws Exception {
        // Book 4 names a sharer, whose label appears once the detail loads.
        final BookDetailActivity activity = open(4L);
        TestEnv.await(() -> BookTests.text(activity, R.id.userShareLabel).equals("书虫阿木"));
        TextView save = activity.saveBtn;
        assertEquals("加入书架", save.getText().toString());
        // Each click toggles shelf membership, changing the label, toast, background and the shelf
        // database row together.
        save.performClick();
        assertEquals("已添加到书架", ShadowToast.getTextOfLatestToast());
        assertEquals("从书架移除", save.getText().toString());
        assertEquals(R.drawable.btn_round_bg_tushu, shadowOf(save.getBackground()).getCreatedFromResId());
        assertTrue(BookHSQLDataMan.getDbDataManager().isExistBook(4L));
        save.performClick();
        assertEquals("已从书架中移除", ShadowToast.getTextOfLatestToast());
        assertEquals("加入书架", save.getText().toString());
        assertFalse(BookHSQLDataMan.getDbDataManager().isExistBook(4L));

        // Each category label starts QueryCategoryBookActivity with its code as "type": "ertong"
        // for the main one and "qimeng" for the second.
        activity.findViewById(R.id.mainCatagoryText).performClick();
        Intent category = BookTests.started(activity);
        assertEquals(QueryCategoryBookActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("ertong", category.getStringExtra("type"));
        activity.findViewById(R.id.seconCatagoryText).performClick();
        assertEquals("qimeng", BookTests.started(activity).getStringExtra("type"));
        activity.findViewById(R.id.addCommentBtn).performClick();
        assertEquals(AddBookCommentActivity.class.getName(), BookTests.started(activity).getComponent().getClassName());
        activity.findViewById(R.id.shareBtn).performClick();
        // Share shows a popup window rather than starting an activity.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        activity.findViewById(R.id.userSourceRL).performClick();
        // Without login, the sharer's row gives a toast and starts the login screen. After login,
        // the same click opens the sharer's page with userId "408".
        assertEquals("请先登录，才能查看ta的个人主页", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginMainActivity.class.getName(), BookTests.started(activity).getComponent().getClassName());
        TestEnv.login("QQBOOK0002", "读者乙");
        activity.findViewById(R.id.userSourceRL).performClick();
        Intent page = BookTests.started(activity);
        assertEquals(QuanziIndexActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("408", page.getStringExtra("userId"));
    }

    @Test
    public void opensFromTheCacheFileAndNothingForAnUnknownBook() {
        // Book 2 is opened while the server runs, and it opens again at the end with the server
        // stopped.
        open(2L);
        BookDetailActivity.openBookDetail(9999L, host);
        // An unknown id on a running server starts nothing and shows no toast. One second is
        // waited out so that a late start or toast would be caught.
        final long end = System.currentTimeMillis() + 1000;
        TestEnv.await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the server stopped, the unknown id gives the toast "加载图书失败" instead, and still
        // starts nothing.
        ReplacementServer.stop();
        BookDetailActivity.openBookDetail(9999L, host);
        TestEnv.await(() -> "加载图书失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("唐诗三百首", open(2L).book.getTitle());
    }

    @Test
    public void downloadAllCachesABookNotYetDownloaded() {
        BookDetailActivity activity = open(1L);
        assertEquals(View.VISIBLE, activity.downloadBtn.getVisibility());
        // The button hides at once on click, while chapters 101 and 102 are awaited together in
        // the cache.
        activity.downloadBtn.performClick();
        assertEquals(View.GONE, activity.downloadBtn.getVisibility());
        TestEnv.await(() -> BookDataMan.getBookDataMan().isExistBookChapterCache(1L, 101L)
                && BookDataMan.getBookDataMan().isExistBookChapterCache(1L, 102L));
    }
}
