package com.tormevex.rtool.quanzi;

/** The signed-in user's record with the counts of what they wrote and kept, cached by QuanziDataMan. */
public class UserProfile {
    private Long id;
    private String nickname;
    private String headImgUrl;
    private long commentCount;
    private long bookMsgCount;
    private long keepCount;
}
