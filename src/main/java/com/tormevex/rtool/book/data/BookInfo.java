package com.tormevex.rtool.book.data;

/** Reading position of a book: chapter index, scroll offset and page in that chapter. */
public class BookInfo {
    private Long bookId;
    private int lastPos;
    private double offset;
    private int page;

    public BookInfo(Book book) {
        this.bookId = book.getId();
    }

    public int getLastPos() {
        return lastPos;
    }

    public void setLastPos(int lastPos) {
        this.lastPos = lastPos;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
