/*
 * Exercises the BookDataMan singleton directly, with no server and no screen. It covers bookmarks
 * keyed by a book path, per-book reading positions, the record of a read book in preferences, and
 * the cached list of related books. Each test takes the singleton from getBookDataMan and checks
 * the results by reading them back through the same object, or through SuperDataMan preferences.
 */
package com.tormevex.rtool.book;

import com.google.gson.Gson;
import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.book.data.Book;
import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.book.data.BookInfo;
import com.tormevex.rtool.book.data.BookMark;
import com.tormevex.rtool.common.dta.SuperDataMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the bookmarks and reading positions the readers keep in BookDataMan. */
@RunWith(RobolectricTestRunner.class)
public class BookDataManTest {

    @Test
    public void bookmarksAreAddedOncePerPageListedAndRemoved() {
        BookDataMan data = BookDataMan.getBookDataMan();
        // addBookMarks returns the new mark's index in the path's list: 0 for the first mark, -1
        // for a second call with the same arguments, then 1 for the next distinct mark.
        assertEquals(0, data.addBookMarks("/books/a.txt", "第一章 第1页", 0, 0, 0));
        assertEquals(-1, data.addBookMarks("/books/a.txt", "第一章 第1页", 0, 0, 0));
        // The arguments 2 and 3 come back as getIndex and getPage below, and containBookMarks
        // finds a mark by that pair.
        assertEquals(1, data.addBookMarks("/books/a.txt", "第三章 第4页", 2, 3, 960));
        List<BookMark> marks = data.getBookMarks("/books/a.txt");
        assertEquals(2, marks.size());
        assertEquals("第三章 第4页", marks.get(1).getLabel());
        assertEquals(2, marks.get(1).getIndex());
        assertEquals(3, marks.get(1).getPage());
        assertTrue(data.containBookMarks("/books/a.txt", 2, 3));
        // The pair is ordered, so swapping index and page finds nothing, and marks stored under
        // one path are not seen under another.
        assertFalse(data.containBookMarks("/books/a.txt", 3, 2));
        assertFalse(data.containBookMarks("/books/b.txt", 2, 3));

        // Deletion takes the same index and page pair, and the list shrinks from 2 marks to 1.
        data.deleteBookMark("/books/a.txt", 0, 0);
        assertFalse(data.containBookMarks("/books/a.txt", 0, 0));
        assertEquals(1, data.getBookMarks("/books/a.txt").size());
    }

    @Test
    public void thePositionIsKeptPerBook() {
        BookDataMan data = BookDataMan.getBookDataMan();
        // An unknown path yields an info whose last position is 0.
        assertEquals(0, data.getBookInfo("/books/a.txt").getLastPos());
        data.markBookPosition("/books/a.txt", 4, 1200, 2);
        // markBookPosition(path, 4, 1200, 2) stores last position 4, offset 1200 and page 2. The
        // result is polled through getlocalBookInfo rather than read at once.
        TestEnv.await(() -> data.getlocalBookInfo("/books/a.txt").getLastPos() == 4);
        BookInfo info = data.getBookInfo("/books/a.txt");
        // The offset is compared as a floating value with zero tolerance.
        assertEquals(1200, info.getOffset(), 0);
        assertEquals(2, info.getPage());
        // Positions are kept per path, so book b stays at 0.
        assertEquals(0, data.getBookInfo("/books/b.txt").getLastPos());
    }

    @Test
    public void aReadBookHasItsInfoKept() {
        BookDataMan data = BookDataMan.getBookDataMan();
        data.addReadedBook("77", new Gson().fromJson("{'id':77,'title':'论语'}", Book.class));
        assertTrue(data.isReadedBook("77"));
        // The book is kept as a preference whose key ends in its id, and whose stored text
        // contains that id.
        assertTrue(SuperDataMan.getPref("config_book_bookinfo_77", "").contains("77"));
    }

    @Test
    public void cachedRelatedBooksComeBackAsBooks() {
        BookDataMan data = BookDataMan.getBookDataMan();
        Gson gson = new Gson();
        // The second argument is the book that the related list belongs to, and
        // getCacheRelevantBook is then asked by that book's id, 1.
        data.putCacheRelevantBook(Arrays.asList(gson.fromJson("{'id':2,'title':'唐诗三百首'}", Book.class)),
                gson.fromJson("{'id':1,'chapters':[{'chapter':101}]}", Book.class));
        assertEquals("唐诗三百首", data.getCacheRelevantBook(1L).get(0).getTitle());
    }
}
