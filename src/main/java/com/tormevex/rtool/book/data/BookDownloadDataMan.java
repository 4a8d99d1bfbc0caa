/*
 * Singleton, created on first use, that fills BookDataMan's chapter cache. cacheAllBook hands a
 * whole book to BookDataMan, cacheBookChapter fetches one chapter and stores it, and
 * isNeedDownloaded checks the cached book's chapters against that cache.
 */
package com.tormevex.rtool.book.data;

import android.text.TextUtils;

import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ToastUtil;

/** Downloads chapter texts into the BookDataMan chapter cache so books can be read offline. */
public class BookDownloadDataMan {
    private static BookDownloadDataMan downloadDataMan;

    /**
     * synchronized, so two threads calling at once can't create two instances.
     */
    public synchronized static BookDownloadDataMan getDownloadDataMan() {
        if (downloadDataMan == null)
            downloadDataMan = new BookDownloadDataMan();
        return downloadDataMan;
    }

    public void cacheAllBook(Book book) {
        BookDataMan.getBookDataMan().cacheAllBookChapters(book);
    }

    public void cacheBookChapter(final BookChapter chapter, final Long bookId) {
        BookDataMan.getBookDataMan().pullBookChapterById(chapter.getChapter(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String msg) {
                // A network failure only shows a toast; the chapter stays uncached.
                ToastUtil.show("下载失败，请检查网络连接");
            }

            @Override
            public void onComplete(Object tag, Object data) {
                BookChapterData chapterData = (BookChapterData) data;
                // A reply with empty text counts as a failure, so a chapter is cached only when it
                // has content.
                if (chapterData != null && chapterData.getDatas() != null
                        && !TextUtils.isEmpty(chapterData.getDatas().getContent())) {
                    chapter.initContent(chapterData.getDatas());
                    // Stored under the given bookId and the chapter's server id.
                    BookDataMan.getBookDataMan().putCacheChapterContent(bookId, chapter.getChapter(), chapter);
                } else {
                    ToastUtil.show("读取文章数据失败");
                }
            }
        });
    }

    /**
     * True when the book isn't cached, has no chapter list, or has any chapter without cached
     * text. A book whose list is empty counts as fully downloaded.
     */
    public boolean isNeedDownloaded(String bookId) {
        BookDataMan dataMan = BookDataMan.getBookDataMan();
        // bookId must be numeric text, or Long.valueOf throws NumberFormatException.
        Book book = dataMan.getCacheBook(Long.valueOf(bookId));
        if (book == null || book.getChapters() == null) return true;
        for (BookChapter chapter : book.getChapters()) {
            if (!dataMan.isExistBookChapterCache(book.getId(), chapter.getChapter())) return true;
        }
        return false;
    }
}
