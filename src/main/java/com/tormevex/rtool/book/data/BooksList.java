package com.tormevex.rtool.book.data;

import java.util.List;

/** A page of books: {"datas":[book,...]}. */
public class BooksList {
    private List<Book> datas;

    public List<Book> getDatas() {
        return datas;
    }
}
