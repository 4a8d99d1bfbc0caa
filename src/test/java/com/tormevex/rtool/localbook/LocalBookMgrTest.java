/*
 * Tests that LocalBookMgr.openLocalBook turns text, EPUB and HTML files into titled chapters, and
 * that each failure comes back with a numeric code, a message and no book. setUp calls Books.reset
 * and takes the Books directory from Books.dir before each test. Every open goes through the
 * static open helper, which blocks until the manager's callback has delivered its result.
 */
package com.tormevex.rtool.localbook;

import com.tormevex.rtool.TestEnv;
import com.tormevex.rtool.localbook.data.EPubLocalBook;
import com.tormevex.rtool.localbook.data.LocalBook;
import com.tormevex.rtool.localbook.data.LocalBookMgr;
import com.tormevex.rtool.localbook.data.OpenBookResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: LocalBookMgr.openLocalBook reads .txt (any encoding), .epub and .html books, and tells why it cannot. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookMgrTest {
    File dir;

    @Before
    public void setUp() throws Exception {
        Books.reset();
        dir = Books.dir("Books");
    }

    /**
     * Result and book come back from the callback, possibly on another thread, so they are stored
     * in a two-slot array: index 0 holds the OpenBookResult and index 1 the LocalBook. The wait
     * checks only the result slot, so a callback that never supplies a result makes TestEnv.await
     * give up rather than return.
     */
    static Object[] open(File f) {
        final Object[] out = new Object[2];
        LocalBookMgr.getLocalBookMgr().openLocalBook(f.getPath(), (OpenBookResult r, LocalBook b) -> {
            out[0] = r;
            out[1] = b;
        });
        TestEnv.await(() -> out[0] != null);
        return out;
    }

    /**
     * Titles are collected by index from 0 to getChapters().size() - 1, so the list follows
     * chapter order and its length equals the chapter count.
     */
    static List<String> names(LocalBook book) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < book.getChapters().size(); i++) {
            names.add(book.chapterTitle(i));
        }
        return names;
    }

    @Test
    public void opensTxtEpubAndHtmlIntoChapters() throws Exception {
        // The text file is written in GBK, so a correct title and headings show that the encoding
        // was detected. The text before the first numbered heading, written as "序", comes back as
        // a chapter titled "前言".
        LocalBook txt = (LocalBook) open(Books.txt(dir, "诗集.txt", "GBK", 30, "序", "第一章 春晓", "第二章 静夜思"))[1];
        assertEquals("诗集", txt.getTitle());
        assertEquals(java.util.Arrays.asList("前言", "第一章 春晓", "第二章 静夜思"), names(txt));
        String second = txt.chaptorContentByIndex(2);
        // Chapter content comes back as HTML paragraphs, with the heading as its own paragraph and
        // the angle brackets of the body escaped as &lt; and &gt;.
        assertTrue(second, second.startsWith("<p>第二章 静夜思</p>\n<p>春眠不觉晓，处处闻啼鸟。&lt;第二章 静夜思1&gt;</p>"));
        // Chapter info counts from 1, so index 2 of a three-chapter book reads "第3/3章".
        assertEquals("第3/3章 第二章 静夜思", txt.getChapterInfo(2));

        EPubLocalBook epub = (EPubLocalBook) open(Books.epub(dir, "wang.epub", "辋川集"))[1];
        assertEquals("辋川集", epub.getTitle());
        assertEquals("王维", epub.getAuthor());
        // spine order, names from the NCX (a #fragment is dropped)
        assertEquals(java.util.Arrays.asList("鸟鸣涧", "山居秋暝"), names(epub));
        assertTrue(epub.chaptorContentByIndex(1).contains("空山新雨后"));
        // Index 0 maps to c2.xhtml, so chapter order follows the spine and not the file names.
        assertEquals("OEBPS/text/c2.xhtml", epub.chaptorPathByIndex(0));
        // The cover is extracted to a file whose size matches the 12000-byte image that Books.epub
        // stored.
        assertEquals(12000, new File(epub.getMainImage()).length());
        // -1 marks that there is no chapter after the last one; this book has two, at indexes 0
        // and 1.
        assertEquals(-1, epub.getNextChapterIndex(1));

        LocalBook html = (LocalBook) open(Books.write(dir, "page.htm", "<html><head><title>一页</title></head><body>你好</body></html>"))[1];
        assertEquals("一页", html.getTitle());
        assertEquals(1, html.getChapters().size());
        assertTrue(html.chaptorContentByIndex(0).contains("你好"));
    }

    @Test
    public void failuresComeBackWithTheirReason() throws Exception {
        // Each row holds the path, the expected code as text and the expected message, in that
        // order.
        String[][] cases = {
                {new File(dir, "none.txt").getPath(), "404", "文件不存在"},
                {Books.write(dir, "a.pdf", "%PDF").getPath(), "415", "不支持此文件"},
                {Books.write(dir, "broken.epub", "not a zip").getPath(), "500", "无法打开此图书"},
                {Books.write(dir, "empty.txt", "").getPath(), "204", "图书没有内容"},
        };
        for (String[] c : cases) {
            Object[] out = open(new File(c[0]));
            // The path is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], Integer.parseInt(c[1]), ((OpenBookResult) out[0]).getCode());
            assertEquals(c[2], ((OpenBookResult) out[0]).getMsg());
            // On every failure the book slot is left null.
            assertNull(out[1]);
        }
    }
}
