/*
 * Read-only view of a user's page head, filled from the server's data; type stays -1 when the
 * server sends none.
 */
package com.tormevex.rtool.quanzi;

/** Head of a user's page: counts, name, photo, and whether the current user follows (type 0) or not (1). */
public class IndexSummary {
    private long friendCount;
    private long toFriendCount;
    private long personCommentCount;
    private String userName;
    private String userPhotoUrl;
    private int type = -1;
    private Long userId;
    private Long selfUserId;

    public long getFriendCount() {
        return friendCount;
    }

    public long getToFriendCount() {
        return toFriendCount;
    }

    public long getPersonCommentCount() {
        return personCommentCount;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhotoUrl() {
        return userPhotoUrl;
    }

    public int getType() {
        return type;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getSelfUserId() {
        return selfUserId;
    }

    /**
     * True only when both ids are present and equal; a null userId or selfUserId gives false,
     * since the Long values are compared with equals rather than ==.
     */
    public boolean self() {
        return userId != null && userId.equals(selfUserId);
    }
}
