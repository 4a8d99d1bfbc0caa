package com.tormevex.rtool.dushu;

import java.util.Map;

/**
 * A book message (书评) row; target holds the commented Book as a map when type is "book".
 */
public class BookMsg {
    private Long id;
    private String type;
    private String targetId;
    private Map target;
    private String fromId;
    private String userName;
    private String photoUrl;
    private String title;
    private String content;
    private String imgUrl;
    private String upStrs;
    private long updateTime;
    private String distance;

    public boolean isBook() {
        return "book".equalsIgnoreCase(type);
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public Map getTarget() {
        return target;
    }

    public String getFromId() {
        return fromId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUpStrs() {
        return upStrs;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getDistance() {
        return distance;
    }
}
