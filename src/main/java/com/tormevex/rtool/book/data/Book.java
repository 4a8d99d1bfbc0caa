/*
 * Serializable model of an online book, filled by Gson from server replies and passed between
 * screens as an intent extra. It has no setters, so it stays as parsed. toBookSizeStr formats the
 * size field and shows a missing size as zero.
 */
package com.tormevex.rtool.book.data;

import com.tormevex.rtool.common.util.FileSizeFormatter;

import java.io.Serializable;
import java.util.List;

/** An online book as the server sends it; chapters only come with the detail reply. */
public class Book implements Serializable {
    /**
     * Boxed, so a reply without an id leaves it null.
     */
    private Long id;
    private String title;
    private String author;
    private String subtitle;
    private String mainImage;
    private String type;
    private String typeCode;
    private String category;
    private String categoryCode;
    private String userName;
    private String photoUrl;
    private String fromId;
    private Long size;
    /**
     * Null unless the reply carried chapters. The reader refuses a book whose list is null or
     * empty.
     */
    private List<BookChapter> chapters;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getType() {
        return type;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getFromId() {
        return fromId;
    }

    public List<BookChapter> getChapters() {
        return chapters;
    }

    public String toBookSizeStr() {
        return FileSizeFormatter.format(size == null ? 0 : size);
    }
}
