/*
 * Chapter model parsed by Gson and carried inside Book. content is filled from the chapter-text
 * reply by initContent and then cached by the caller.
 */
package com.tormevex.rtool.book.data;

import com.tormevex.rtool.common.util.FileSizeFormatter;

import java.io.Serializable;

/** One chapter of a Book; "chapter" is its id on the server. */
public class BookChapter implements Serializable {
    private Long chapter;
    private String name;
    private Long size;
    private String content;
    /**
     * transient, so both Java serialization and Gson skip it, and a deserialized copy starts with
     * false.
     */
    private transient boolean selected;

    public Long getChapter() {
        return chapter;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void initContent(BookChapter data) {
        // Copies only the text from the reply object; name and size stay unchanged.
        this.content = data.getContent();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String toBookSizeStr() {
        return FileSizeFormatter.format(size == null ? 0 : size);
    }
}
