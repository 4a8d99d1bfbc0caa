/*
 * Tests the search screen, opened from the launcher's search button, against a server seeded with
 * twelve extra books named 测试书0 to 测试书11. openSearch builds the screen from the started intent and
 * lets queued work run, and search types a word and presses the search button. The tests cover
 * paging through results and what each result row offers, hot words, search history and
 * suggestions, a blank query, the no-result toast, and the author of a reused row. A second
 * openSearch in the same test sees the history left by the first screen.
 */
package com.tormevex.rtool.book;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.db.BookHSQLDataMan;
import com.tormevex.rtool.dushu.BookMallTabActivity;
import com.tormevex.rtool.ui.listview.EListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: search from the launcher's search button, with pages, hot words, history and suggestions. */
@RunWith(RobolectricTestRunner.class)
public class QueryBookActivityTest {
    BookMallTabActivity launcher;

    @Before
    public void setUp() throws Exception {
        // Twelve extra books give "测试书" a result set of ten plus two.
        BookTests.start(12);
        launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
    }

    QueryBookActivity openSearch() {
        launcher.findViewById(R.id.queryBtn).performClick();
        QueryBookActivity activity = BookTests.next(launcher, QueryBookActivity.class);
        // Lets work queued by the new screen run before the test goes on.
        TestEnv.await(() -> true);
        return activity;
    }

    static void search(QueryBookActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.queryText)).setText(word);
        activity.findViewById(R.id.queryBtn).performClick();
    }

    @Test
    public void searchPagesAndRowsOpenDetailShelfAndType() {
        final QueryBookActivity activity = openSearch();
        search(activity, "测试书");
        final EListView list = (EListView) activity.findViewById(R.id.xListView);
        // The first page holds ten results.
        TestEnv.await(() -> activity.mAdapter.getCount() == 10);
        assertEquals(View.VISIBLE, list.getVisibility());

        // The second load more brings the last two. A third finds none, shows "搜索无结果" and
        // collapses the footer to height 0.
        BookTests.footer(list).performClick();
        TestEnv.await(() -> activity.mAdapter.getCount() == 12);
        BookTests.footer(list).performClick();
        TestEnv.await(() -> "搜索无结果".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, activity.mAdapter.getCount());
        assertEquals(0, BookTests.footer(list).getLayoutParams().height);

        // Child 1 is the first result row, 测试书0 with id 900, whose save button toggles the book on
        // and off the shelf.
        View row = list.getChildAt(1);
        ImageView save = (ImageView) row.findViewById(R.id.saveBtn);
        save.performClick();
        assertTrue(BookHSQLDataMan.getDbDataManager().isExistBook(900L));
        assertEquals(R.drawable.save, shadowOf(save.getDrawable()).getCreatedFromResId());
        save.performClick();
        assertFalse(BookHSQLDataMan.getDbDataManager().isExistBook(900L));

        // The type button passes the seed's code "wuxia" and the display name 武侠.
        row.findViewById(R.id.typeBtn).performClick();
        Intent type = BookTests.started(activity);
        assertEquals(QueryTypeBookActivity.class.getName(), type.getComponent().getClassName());
        assertEquals("wuxia", type.getStringExtra("type"));
        assertEquals("武侠", type.getStringExtra("showType"));

        // With the header row counted, position 2 is the second result, 测试书1.
        BookTests.tap(list, 2);
        assertEquals("测试书1", BookTests.next(activity, BookDetailActivity.class).book.getTitle());
    }

    @Test
    public void hotWordsHistoryAndSuggestions() {
        QueryBookActivity first = openSearch();
        final EditText box = (EditText) first.findViewById(R.id.queryText);
        box.setText("西游");
        // Enter, sent as a key down and a key up, runs the search as the button does.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestEnv.await(() -> first.mAdapter.getCount() == 1);

        // The new screen shows the earlier word both as a hot word and as a history entry.
        final QueryBookActivity activity = openSearch();
        final AdapterView<?> hot = (AdapterView<?>) activity.findViewById(R.id.topicList);
        TestEnv.await(() -> hot.getCount() == 1);
        assertEquals(Arrays.asList("西游"), TestEnv.texts(hot));
        assertEquals(Arrays.asList("西游"), TestEnv.texts(activity.findViewById(R.id.historyList)));

        ((EditText) activity.findViewById(R.id.queryText)).setText("测试书1");
        // Typing without searching fills the suggestion list. Here it holds 测试书1 twice, then 测试书10
        // and 测试书11.
        TestEnv.await(() -> activity.relativeList.size() == 4);
        assertEquals(Arrays.asList("测试书1", "测试书1", "测试书10", "测试书11"), activity.relativeList);
        // Position 2 picks 测试书10, which is searched and comes back as the only result.
        BookTests.tap((AdapterView<?>) activity.findViewById(R.id.relativeList), 2);
        TestEnv.await(() -> activity.mAdapter.getCount() == 1);
        assertEquals("测试书10", activity.mAdapter.getItem(0).getTitle());

        // After closing, history lists 测试书10 before 西游, the newest first.
        activity.findViewById(R.id.closeBtn).performClick();
        TestEnv.await(() -> true);
        assertEquals(Arrays.asList("测试书10", "西游"), TestEnv.texts(activity.findViewById(R.id.historyList)));
        // Clearing empties the history and hides the clear button.
        TestEnv.click(activity, "清除");
        TestEnv.await(() -> true);
        assertEquals(0, ((AdapterView<?>) activity.findViewById(R.id.historyList)).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.clearBtn).getVisibility());

        // Tapping a hot word puts it in the box and searches it.
        BookTests.tap(hot, 0);
        TestEnv.await(() -> activity.mAdapter.getCount() == 1 && "西游记".equals(activity.mAdapter.getItem(0).getTitle()));
        assertEquals("西游", ((EditText) activity.findViewById(R.id.queryText)).getText().toString());
    }

    @Test
    public void emptyBoxIsRefusedAndNoMatchToasts() {
        final QueryBookActivity activity = openSearch();
        // A blank box only gives the toast "请输入搜索关键值", and the adapter stays empty.
        search(activity, "  ");
        assertEquals("请输入搜索关键值", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.mAdapter.getCount());

        // A word that matches nothing gives the toast and hides the result list.
        search(activity, "没有这本书");
        TestEnv.await(() -> "搜索无结果".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.xListView).getVisibility());
    }

    @Test
    public void aReusedRowShowsNoAuthorForABookWithNone() {
        final QueryBookActivity activity = openSearch();
        final EListView list = (EListView) activity.findViewById(R.id.xListView);
        search(activity, "西游");
        TestEnv.await(() -> activity.mAdapter.getCount() == 1);
        // A row built new for 西游记 shows its author. Reused for the first 测试书 result, whose seed
        // has no author, it must show empty text.
        View row = activity.mAdapter.getView(0, null, list);
        assertEquals("作者：吴承恩", ((TextView) row.findViewById(R.id.author)).getText().toString());
        search(activity, "测试书");
        TestEnv.await(() -> activity.mAdapter.getCount() == 10);
        row = activity.mAdapter.getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.author)).getText().toString());
    }
}
