/*
 * Drives the local shelf page of BookMallTabActivity under Robolectric: the grid of saved books,
 * the multi-select edit mode, opening a book in LocalBookBrowserActivity, and the cover shown when
 * a grid cell is reused. Books are saved through LocalBookMgr before the activity is built, and
 * the shelf fragment is looked up by type and waited for until its view exists. setUp resets Books
 * and starts the stub server through TestEnv.
 */
package com.tormevex.rtool.localbook;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.dushu.BookMallTabActivity;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the launcher's local shelf lists the imported books, selects several in edit mode and opens one in the reader. */
@RunWith(RobolectricTestRunner.class)
public class LocalShelfTest {

    @Before
    public void setUp() throws Exception {
        Books.reset();
        TestEnv.startServer();
    }

    @Test
    public void listsSelectsAndOpens() throws Exception {
        File dir = Books.dir("Books");
        // alice.txt is written here but saved last, after the Chinese book.
        File alice = Books.txt(dir, "alice.txt", "UTF-8", 5, "Chapter 1 Down", "Chapter 2 Pool");
        LocalBookMgr.getLocalBookMgr().saveLocalBook(Books.txt(dir, "诗.txt", "UTF-8", 5, "第一章 春").getPath());
        // The two saves are kept apart by a short pause, and the grid below is expected to list
        // the book saved last first.
        Thread.sleep(5);
        LocalBookMgr.getLocalBookMgr().saveLocalBook(alice.getPath());

        BookMallTabActivity activity = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        TestEnv.await(() -> shelfPage(activity) != null && shelfPage(activity).getView() != null);
        View page = shelfPage(activity).getView();
        GridView grid = (GridView) page.findViewById(R.id.bookContainer);
        // Two book cells plus a trailing "添加本地图书" cell make three.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Alice", title(grid, 0));
        assertEquals("诗", title(grid, 1));
        assertEquals("添加本地图书", title(grid, 2));

        // A long press on position 0 enters edit mode, and the edit title bar becomes visible.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.titleContainer).getVisibility());
        // Passing a null convertView builds new cells for positions 0 and 1, and their delete
        // buttons toggle selection. Two clicks select two books, and a second click on the first
        // cell deselects it, so the count drops from 2 to 1.
        View first = grid.getAdapter().getView(0, null, grid);
        View second = grid.getAdapter().getView(1, null, grid);
        first.findViewById(R.id.deleteBtn).performClick();
        second.findViewById(R.id.deleteBtn).performClick();
        TextView editTitle = (TextView) page.findViewById(R.id.editTitle);
        assertEquals("已选中2本书", editTitle.getText().toString());
        first.findViewById(R.id.deleteBtn).performClick();
        assertEquals("已选中1本书", editTitle.getText().toString());

        // Closing edit mode hides the title bar again, so the next item click opens the book
        // instead of selecting it.
        page.findViewById(R.id.editCloseBtn).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.titleContainer).getVisibility());
        grid.performItemClick(null, 0, 0);
        // The reader may start after background work, so the test waits for the started intent
        // before reading it.
        TestEnv.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalBookBrowserActivity.class.getName(), read.getComponent().getClassName());
        // The intent carries the whole LocalBook as the serializable extra "book", and its local
        // path identifies Alice.
        assertEquals(alice.getPath(), ((LocalBook) read.getSerializableExtra("book")).getLocalPath());
    }

    @Test
    public void aRecycledCellShowsTheCoverOfEachBook() throws Exception {
        File dir = Books.dir("Books");
        LocalBookMgr.getLocalBookMgr().saveLocalBook(Books.txt(dir, "诗.txt", "UTF-8", 5, "第一章 春").getPath());
        Thread.sleep(5);
        // A one-slot array lets the lambda hand the opened book back to the test.
        LocalBook[] epub = new LocalBook[1];
        LocalBookMgr.getLocalBookMgr().openLocalBook(Books.epub(dir, "wang.epub", "辋川集").getPath(), b -> epub[0] = b);
        TestEnv.await(() -> epub[0] != null);
        // Here the opened LocalBook object is saved instead of a path, so the shelf holds the EPUB
        // with its extracted cover.
        LocalBookMgr.getLocalBookMgr().saveLocalBook(epub[0]);

        BookMallTabActivity activity = Robolectric.buildActivity(BookMallTabActivity.class).setup().get();
        TestEnv.await(() -> shelfPage(activity) != null && shelfPage(activity).getView() != null);
        GridView grid = (GridView) shelfPage(activity).getView().findViewById(R.id.bookContainer);
        // Position 0 is the EPUB, the book saved last.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(epub[0].getMainImage(), cover(cell));
        // the same cell bound to the book without a cover, then to the first book again
        grid.getAdapter().getView(1, cell, grid);
        // Null means the recycled cell's bitmap no longer comes from the EPUB's cover file, so the
        // previous book's cover did not carry over.
        assertNull(cover(cell));
        grid.getAdapter().getView(0, cell, grid);
        assertEquals(epub[0].getMainImage(), cover(cell));
    }

    /**
     * Reads the file path that Robolectric's bitmap shadow recorded for the cell's image. The cast
     * throws if the image is not a BitmapDrawable.
     */
    static String cover(View cell) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.mainimage)).getDrawable();
        return shadowOf(image.getBitmap()).getCreatedFromPath();
    }

    /**
     * Returns null until the shelf fragment has been added, which lets it be used as a wait
     * condition.
     */
    static Fragment shelfPage(BookMallTabActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookMallTabActivity.LocalShelfFragment) {
                return f;
            }
        }
        return null;
    }

    /**
     * Builds a fresh cell for position i and reads its title text.
     */
    static String title(GridView grid, int i) {
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.title)).getText().toString();
    }
}
