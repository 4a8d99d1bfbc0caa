// Stands in for the QQ SDK's session token (app id, open id, access token and its expiry).
package com.tencent.connect.auth;

public class QQToken {
    public final String appId;
    public String openId, accessToken;
    public long expiresAt;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }
}
