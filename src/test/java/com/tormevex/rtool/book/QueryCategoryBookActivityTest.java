/*
 * Tests the paged book lists by category, type and special type, against a server seeded with
 * twelve extra books of type wuxia. The first test reaches the category and type screens from the
 * launcher's third pager page. The second builds the special-type screen straight from an intent.
 * The third stops the server during a load more and then starts it again, showing that the failed
 * page comes with the next click. Lists show ten books per page and collapse their footer once no
 * more remain.
 */
package com.tormevex.rtool.book;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.dushu.BookCategoryFragment;
import com.tormevex.rtool.dushu.BookMallTabActivity;
import com.tormevex.rtool.ui.listview.EListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;

/** Job 3: paged lists by category and type from the categories tab, and by special type. */
@RunWith(RobolectricTestRunner.class)
public class QueryCategoryBookActivityTest {

    @Before
    public void setUp() throws Exception {
        BookTests.start(12);
    }

    @Test
    public void categoriesTabOpensPagedCategoryAndTypeLists() {
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        ((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The pager switches without animation, and the looper is settled before the categories
        // fragment's view is looked up.
        BookTests.settle();
        final View tab = launcher.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BookCategoryFragment).findFirst().get().getView();
        // The test waits until the category labels, including 武侠, appear in the tab.
        TestEnv.await(() -> TestEnv.find(tab, "武侠") != null);

        TestEnv.find(tab, "小说").performClick();
        final QueryCategoryBookActivity category = BookTests.next(launcher, QueryCategoryBookActivity.class);
        assertEquals("小说", BookTests.text(category, R.id.bannerTitle));
        TestEnv.await(() -> category.mAdapter.getCount() == 10);
        EListView list = (EListView) category.findViewById(R.id.xListView);
        BookTests.footer(list).performClick();
        // 小说 holds thirteen books: ten, then three more. The next load more adds none and
        // collapses the footer.
        TestEnv.await(() -> category.mAdapter.getCount() == 13);
        BookTests.footer(list).performClick();
        TestEnv.await(() -> BookTests.footer(list).getLayoutParams().height == 0);
        assertEquals(13, category.mAdapter.getCount());

        TestEnv.find(tab, "武侠").performClick();
        final QueryTypeBookActivity type = BookTests.next(launcher, QueryTypeBookActivity.class);
        assertEquals("武侠", BookTests.text(type, R.id.bannerTitle));
        TestEnv.await(() -> type.mAdapter.getCount() == 10);
        // The 武侠 list starts with the first seeded extra book.
        assertEquals("测试书0", type.mAdapter.getItem(0).getTitle());
    }

    @Test
    public void specialTypeListPagesAndOpensABook() {
        Intent intent = new Intent().putExtra("type", "jingdian");
        final QuerySpecialTypeBookActivity activity = Robolectric.buildActivity(QuerySpecialTypeBookActivity.class, intent).setup().get();
        assertEquals("jingdian", BookTests.text(activity, R.id.bannerTitle));
        // "jingdian" has three books, and with the header row counted, position 3 opens the third,
        // 三字经.
        TestEnv.await(() -> activity.mAdapter.getCount() == 3);
        BookTests.tap((EListView) activity.findViewById(R.id.xListView), 3);
        BookDetailActivity detail = BookTests.next(activity, BookDetailActivity.class);
        assertEquals("三字经", detail.book.getTitle());
    }

    @Test
    public void aPageThatFailedComesWithTheNextLoadMore() throws Exception {
        Intent intent = new Intent().putExtra("type", "xiaoshuo");
        final QueryCategoryBookActivity activity = Robolectric.buildActivity(QueryCategoryBookActivity.class, intent).setup().get();
        TestEnv.await(() -> activity.mAdapter.getCount() == 10);
        final TextView more = BookTests.footer((EListView) activity.findViewById(R.id.xListView));
        // With the server stopped, load more fails and the footer text returns to "查看更多".
        ReplacementServer.stop();
        more.performClick();
        TestEnv.await(() -> "查看更多".contentEquals(more.getText()));
        // A fresh server lets the same footer fetch the failed page again, bringing the count to
        // 13.
        BookTests.start(12);
        more.performClick();
        TestEnv.await(() -> activity.mAdapter.getCount() == 13);
    }
}
