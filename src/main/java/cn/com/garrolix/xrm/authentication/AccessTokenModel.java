/*
 * Holds the token response that AuthenticationManager.authSync parses from the /token call.
 * fastjson maps the snake_case JSON keys onto the camelCase accessors through the JSONField names,
 * and every field is read and written through those accessors.
 */
package cn.com.garrolix.xrm.authentication;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 登录时认证model
 * cn.com.garrolix.xrm.authentication
 */
public class AccessTokenModel {
    /**
     * 令牌
     */
    private String access_token;
    /**
     * 过期时间
     */
    private int expires_in;
    /**
     * 刷新token
     */
    private String refresh_token;
    /**
     * token类型
     */
    private String token_type;

    /**
     * The getter and the setter carry the same key, so parsing and serialising both use
     * "access_token".
     */
    @JSONField(name = "access_token")
    public String getAccessToken() {
        return access_token;
    }

    @JSONField(name = "access_token")
    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    /**
     * If the response has no expires_in, the field keeps the int default of 0.
     */
    @JSONField(name = "expires_in")
    public int getExpiresIn() {
        return expires_in;
    }

    @JSONField(name = "expires_in")
    public void setExpiresIn(int expires_in) {
        this.expires_in = expires_in;
    }

    @JSONField(name = "refresh_token")
    public String getRefreshToken() {
        return refresh_token;
    }

    @JSONField(name = "refresh_token")
    public void setRefreshToken(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    @JSONField(name = "token_type")
    public String getTokenType() {
        return token_type;
    }

    @JSONField(name = "token_type")
    public void setTokenType(String token_type) {
        this.token_type = token_type;
    }
}
