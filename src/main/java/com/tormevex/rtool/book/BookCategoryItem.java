package com.tormevex.rtool.book;

/** A hot search word: {"category":"word"}. */
public class BookCategoryItem {
    private String category;

    public String getCategory() {
        return category;
    }
}
