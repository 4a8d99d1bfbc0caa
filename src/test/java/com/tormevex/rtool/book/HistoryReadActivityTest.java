/*
 * Tests the reading-history screen. setUp empties the shelf and the history table, and each test
 * then reads books through BookBrowserActivityTest.read so that they enter history. The first test
 * reaches the screen through the launcher's "我的" menu and checks row order, opening a row,
 * shelving, deleting one row and clearing all after confirmation. The second builds adapter rows
 * by hand to check that a reused row drops the author of the book it showed before.
 */
package com.tormevex.rtool.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ImageView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.db.BookHSQLDataMan;
import com.tormevex.rtool.dushu.BookMallTabActivity;
import com.tormevex.rtool.localbook.data.HSQLDataMan;
import com.tormevex.rtool.ui.listview.EListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: reading history from the launcher's "我的" list, after reading two books. */
@RunWith(RobolectricTestRunner.class)
public class HistoryReadActivityTest {

    @Before
    public void setUp() throws Exception {
        BookTests.start(0);
        BookTests.clearShelf();
        // History is kept in its own database, which is cleared here along with the shelf.
        HSQLDataMan.getDbDataManager().deleteHistoryRead();
    }

    @Test
    public void listsBooksReadOpensDeletesAndClears() {
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        // Book 1 is read first and book 3 second, and the list below puts the later read, 西游记, at
        // the top.
        for (long id : new long[]{1, 3}) {
            BookDetailActivity.openBookDetail(id, launcher);
            BookBrowserActivityTest.read(BookTests.next(launcher, BookDetailActivity.class));
        }
        launcher.findViewById(R.id.mineBtn).performClick();
        BookTests.pick("阅读历史");
        HistoryReadActivity activity = BookTests.next(launcher, HistoryReadActivity.class);
        EListView list = (EListView) activity.findViewById(R.id.xListView);
        // Each row gives its title, author, description and category text, so the second book's
        // title is the fifth text.
        assertEquals(Arrays.asList("西游记", "作者：吴承恩", "唐僧师徒西天取经的神魔小说。", "神魔", "论语"), TestEnv.texts(list).subList(0, 5));

        // With the header row counted, position 2 is the second item, 论语.
        BookTests.tap(list, 2);
        assertEquals("论语", BookTests.next(activity, BookDetailActivity.class).book.getTitle());
        // Child 1 is the first item row, book 3. Its save button shelves that book and switches
        // the icon to the save drawable.
        ImageView save = (ImageView) list.getChildAt(1).findViewById(R.id.saveBtn);
        save.performClick();
        assertTrue(BookHSQLDataMan.getDbDataManager().isExistBook(3L));
        assertEquals(R.drawable.save, shadowOf(save.getDrawable()).getCreatedFromResId());

        // Long-tapping position 1 offers a list, and "删除" removes 西游记. 论语 is then left in the
        // database and, once the looper settles, on screen.
        BookTests.longTap(list, 1);
        BookTests.pick("删除");
        assertEquals("论语", HSQLDataMan.getDbDataManager().listHistoryRead().get(0).getTitle());
        BookTests.settle();
        assertEquals(Arrays.asList("论语"), TestEnv.texts(list).subList(0, 1));

        // Clearing asks for confirmation, and the positive button empties both the adapter and the
        // history table.
        TestEnv.click(activity, "清空");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.await(() -> true);
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.mAdapter.getCount());
        assertEquals(0, HSQLDataMan.getDbDataManager().listHistoryRead().size());
    }

    @Test
    public void aReusedRowShowsNoAuthorForABookWithNone() throws Exception {
        // Adds one extra book, id 900, whose seed entry has no author.
        BookTests.start(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (long id : new long[]{1, 900}) {
            BookDetailActivity.openBookDetail(id, host);
            BookBrowserActivityTest.read(BookTests.next(host, BookDetailActivity.class));
        }
        HistoryReadActivity activity = Robolectric.buildActivity(HistoryReadActivity.class).setup().get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.xListView);
        // Position 1 is 论语, the earlier read. Its row is then passed back as the reused view for
        // position 0, the extra book.
        View row = activity.mAdapter.getView(1, null, list);
        assertEquals("作者：孔子弟子", ((TextView) row.findViewById(R.id.author)).getText().toString());
        row = activity.mAdapter.getView(0, row, list);
        assertEquals("测试书0", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The author text must come back empty, not still showing 孔子弟子 from the row's previous
        // book.
        assertEquals("", ((TextView) row.findViewById(R.id.author)).getText().toString());
    }
}
