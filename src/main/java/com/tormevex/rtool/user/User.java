/*
 * Plain data holder that UserManager fills at sign-in, stores as Gson JSON in prefs and reads
 * back. Its fields become the parameters of the server login request.
 */
package com.tormevex.rtool.user;

/**
 * A user: the signed-in one (kept by UserManager) or a circle member from the server.
 */
public class User implements java.io.Serializable {
    /**
     * Has no setter, so it is only filled when an instance is deserialized, for example by Gson.
     */
    private Long id;
    /**
     * UserManager's setSelfUserId sets this from the "userId" of a login answer whose code is 200.
     */
    private Long userId;
    private String openId;
    private String loginType;
    private String nickname;
    private String headImgUrl;
    /**
     * Package-private so UserManager can write it directly; it holds String.valueOf of the product
     * passed to login, or null.
     */
    String product;

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }
}
