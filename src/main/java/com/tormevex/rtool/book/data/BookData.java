package com.tormevex.rtool.book.data;

/** Reply of the book detail request: {"datas":{book with chapters}}. */
public class BookData {
    private Book datas;

    public Book getDatas() {
        return datas;
    }
}
