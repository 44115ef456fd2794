/*
 * Holds the update package base address read from JSON; fastjson maps the capitalised "Url" key to
 * this property in both directions.
 */
package cn.com.garrolix.xrm.version;

import com.alibaba.fastjson.annotation.JSONField;

public class UpdataModel {
    private String Url;

    @JSONField(name = "Url")
    public String getUrl() {
        return Url;
    }

    @JSONField(name = "Url")
    public void setUrl(String url) {
        Url = url;
    }
}
