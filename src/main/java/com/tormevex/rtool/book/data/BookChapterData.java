package com.tormevex.rtool.book.data;

/** Reply of the chapter-text request: {"datas":{"content":...}}. */
public class BookChapterData {
    private BookChapter datas;

    public BookChapter getDatas() {
        return datas;
    }
}
