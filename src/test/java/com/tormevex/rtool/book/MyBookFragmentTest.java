/*
 * Tests the launcher's shelf tab and MyBookActivity, which show the same shelf. Starting from an
 * empty shelf, the tab fills itself with two default books on its first run. A tap on a book opens
 * its detail screen, and the long-tap menu removes a book. A later resume must not bring the
 * removed book back, and a freshly built MyBookActivity then lists the same one-book shelf.
 */
package com.tormevex.rtool.book;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.dushu.BookMallTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 1: the launcher's shelf tab pulls the default books once, opens a book, removes one; MyBookActivity shows the same shelf. */
@RunWith(RobolectricTestRunner.class)
public class MyBookFragmentTest {

    @Before
    public void setUp() throws Exception {
        BookTests.start(0);
        BookTests.clearShelf();
    }

    @Test
    public void shelfPullsDefaultBooksOpensAndRemovesOne() {
        BookMallTabActivity launcher = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        MyBookFragment shelf = null;
        // The shelf fragment is found by its type among the launcher's fragments.
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyBookFragment) shelf = (MyBookFragment) f;
        }
        final GridView grid = (GridView) shelf.getView().findViewById(R.id.topicList);
        // The default books arrive after the tab is built, so the count is awaited.
        TestEnv.await(() -> grid.getCount() == 2);
        assertEquals(Arrays.asList("唐诗三百首", "论语"), TestEnv.texts(grid));

        // Position 1 is 论语, whose detail carries both of its chapters.
        BookTests.tap(grid, 1);
        BookDetailActivity detail = BookTests.next(launcher, BookDetailActivity.class);
        assertEquals("论语", detail.book.getTitle());
        assertEquals(2, detail.book.getChapters().size());

        BookTests.longTap(grid, 0);
        BookTests.pick("从书架移除");
        assertEquals(1, grid.getCount());
        assertEquals(Arrays.asList("论语"), TestEnv.texts(grid));
        // the first-run flag is kept: another resume does not pull the removed book back
        shelf.onResume();
        // One second passes before counting again, so that a late reload would show up.
        final long end = System.currentTimeMillis() + 1000;
        TestEnv.await(() -> System.currentTimeMillis() > end);
        assertEquals(1, grid.getCount());

        // A new screen reading the shelf shows only 论语, so the removal was stored and not only
        // shown.
        MyBookActivity activity = Robolectric.buildActivity(MyBookActivity.class).setup().get();
        assertEquals(Arrays.asList("论语"), TestEnv.texts(activity.findViewById(R.id.topicList)));
    }
}
