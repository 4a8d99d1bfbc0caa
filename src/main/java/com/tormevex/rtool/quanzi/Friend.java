package com.tormevex.rtool.quanzi;

import java.io.Serializable;

/** A user in a following, followers or circle member list; type as in IndexSummary: 0 followed by me, 1 not, else unknown. */
public class Friend implements Serializable {
    private Long userId;
    private String userName;
    private String photoUrl;
    private int type = -1;

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
