package com.tormevex.rtool.dushu;

/**
 * A note row of listMyNote.
 */
public class Note {
    private String name;
    private String imgUrl;

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
