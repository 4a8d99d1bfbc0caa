package com.tormevex.rtool.readfollow;

import java.io.Serializable;

/** A read-along ("跟读") item: one sentence with its audio and the item it was taken from. */
public class FollowRead implements Serializable {
    private Long id;
    private String content;
    private String source;
    private String fromTitle;
    private String speakUrl;
    private Integer speakTime;
    private String fromId;

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getSource() {
        return source;
    }

    public String getFromTitle() {
        return fromTitle;
    }

    public String getSpeakUrl() {
        return speakUrl;
    }

    public Integer getSpeakTime() {
        return speakTime;
    }

    public String getFromId() {
        return fromId;
    }
}
