/*
 * Holds the face-verification configuration as fastjson reads and writes it: two API key and
 * secret pairs, the biz-token and verify URLs, and a security level. Each property carries a
 * JSONField on both its getter and setter, so the JSON key is pinned explicitly for reading and
 * writing. Every value is a String and stays null when its key is absent from the input.
 */
package cn.com.garrolix.xrm.face;

import com.alibaba.fastjson.annotation.JSONField;

public class FaceConstantModel {

    private String API_KEY1;
    private String SECRET_KEY1;
    private String API_KEY2;
    private String SECRET_KEY2;
    private String URL_GetBizToken;
    private String URL_Verify;
    private String security_level;

    @JSONField(name = "API_KEY1")
    public String getAPI_KEY1() {
        return API_KEY1;
    }

    @JSONField(name = "API_KEY1")
    public void setAPI_KEY1(String API_KEY1) {
        this.API_KEY1 = API_KEY1;
    }

    @JSONField(name = "SECRET_KEY1")
    public String getSECRET_KEY1() {
        return SECRET_KEY1;
    }

    @JSONField(name = "SECRET_KEY1")
    public void setSECRET_KEY1(String SECRET_KEY1) {
        this.SECRET_KEY1 = SECRET_KEY1;
    }

    @JSONField(name = "API_KEY2")
    public String getAPI_KEY2() {
        return API_KEY2;
    }

    @JSONField(name = "API_KEY2")
    public void setAPI_KEY2(String API_KEY2) {
        this.API_KEY2 = API_KEY2;
    }

    @JSONField(name = "SECRET_KEY2")
    public String getSECRET_KEY2() {
        return SECRET_KEY2;
    }

    @JSONField(name = "SECRET_KEY2")
    public void setSECRET_KEY2(String SECRET_KEY2) {
        this.SECRET_KEY2 = SECRET_KEY2;
    }

    @JSONField(name = "URL_GetBizToken")
    public String getURL_GetBizToken() {
        return URL_GetBizToken;
    }

    @JSONField(name = "URL_GetBizToken")
    public void setURL_GetBizToken(String URL_GetBizToken) {
        this.URL_GetBizToken = URL_GetBizToken;
    }

    @JSONField(name = "URL_Verify")
    public String getURL_Verify() {
        return URL_Verify;
    }

    @JSONField(name = "URL_Verify")
    public void setURL_Verify(String URL_Verify) {
        this.URL_Verify = URL_Verify;
    }

    /**
     * The JSON key is Security_level with a capital S, while the field uses lower case. Input must
     * use the capitalized key or this value stays null.
     */
    @JSONField(name = "Security_level")
    public String getSecurity_level() {
        return security_level;
    }

    @JSONField(name = "Security_level")
    public void setSecurity_level(String security_level) {
        this.security_level = security_level;
    }
}
