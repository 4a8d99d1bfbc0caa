package com.tormevex.rtool.quanzi;

/** A circle feed entry: its id (the pull cursor) and the comment it says, as a map. */
public class QuanziMsg {
    private long id;
    private Object say;

    public long getId() {
        return id;
    }

    public Object getSay() {
        return say;
    }
}
