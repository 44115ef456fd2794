/*
 * Carries the authenticated user's details as a fastjson bean. Each getter and setter pair names
 * its JSON key explicitly, so the capitalised keys in the payload bind to these fields.
 */
package cn.com.garrolix.xrm.authentication;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 认证通过的用户信息
 */
public class AuthenticatedUserModel {
    /**
     * The field names echo the JSON keys, but the binding comes only from the accessor
     * annotations.
     */
    private String SystemUserId;
    private String SystemUserName;
    private String FriendlyName;
    /**
     * Left at 0 when the payload has no AuthType.
     */
    private int AuthType;
    private String AuthToken;
    private boolean IsLoginFirst;

    @JSONField(name = "SystemUserId")
    public String getSystemUserId() {
        return SystemUserId;
    }

    @JSONField(name = "SystemUserId")
    public void setSystemUserId(String systemUserId) {
        SystemUserId = systemUserId;
    }

    /**
     * SystemUserName is read from and written to the key "UserCode". A payload that uses a
     * "SystemUserName" key therefore leaves this field null.
     */
    @JSONField(name = "UserCode")
    public String getSystemUserName() {
        return SystemUserName;
    }

    @JSONField(name = "UserCode")
    public void setSystemUserName(String systemUserName) {
        SystemUserName = systemUserName;
    }

    @JSONField(name = "FriendlyName")
    public String getFriendlyName() {
        return FriendlyName;
    }

    @JSONField(name = "FriendlyName")
    public void setFriendlyName(String friendlyName) {
        FriendlyName = friendlyName;
    }

    @JSONField(name = "AuthType")
    public int getAuthType() {
        return AuthType;
    }

    @JSONField(name = "AuthType")
    public void setAuthType(int authType) {
        AuthType = authType;
    }

    @JSONField(name = "AuthToken")
    public String getAuthToken() {
        return AuthToken;
    }

    @JSONField(name = "AuthToken")
    public void setAuthToken(String authToken) {
        AuthToken = authToken;
    }

    /**
     * Without the annotation, bean naming for isLoginFirst/setLoginFirst would give the key
     * "loginFirst"; here it binds to "IsLoginFirst".
     */
    @JSONField(name = "IsLoginFirst")
    public boolean isLoginFirst() {
        return IsLoginFirst;
    }

    @JSONField(name = "IsLoginFirst")
    public void setLoginFirst(boolean loginFirst) {
        IsLoginFirst = loginFirst;
    }
}
