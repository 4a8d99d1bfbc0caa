/*
 * Bookmark model with plain getters and setters. selected is transient, so serialization skips it
 * and it serves only as a flag on the screen.
 */
package com.tormevex.rtool.book.data;

/** A bookmark: chapter index, page in the chapter, label and scroll offset. */
public class BookMark {
    /**
     * Index of the chapter in the book's chapter list.
     */
    private int index;
    private int page;
    private String label;
    private double offset;
    private transient boolean selected;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
