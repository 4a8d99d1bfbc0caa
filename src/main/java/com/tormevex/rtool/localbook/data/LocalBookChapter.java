/*
 * Holds one chapter's display name, the path it is read from, the [start, end) character range
 * used for .txt books, optional ready-made content and a selection flag.
 */
package com.tormevex.rtool.localbook.data;

import java.io.Serializable;

/** One chapter of a local book: a character range of a .txt, or a file inside an .epub. */
public class LocalBookChapter implements Serializable {
    private String name;
    private String path;
    private int start;
    private int end;
    /**
     * When set, chaptorContentByIndex returns this and does not read the file.
     */
    private String content;
    private boolean selected;

    LocalBookChapter(String name, String path, int start, int end) {
        this.name = name;
        this.path = path;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    String getPath() {
        return path;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
