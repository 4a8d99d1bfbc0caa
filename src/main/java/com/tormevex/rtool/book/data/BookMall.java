package com.tormevex.rtool.book.data;

import java.util.List;

/** Book mall reply of one type, kept as it came in the prefs cache. */
public class BookMall {
    private List<Book> datas;
}
