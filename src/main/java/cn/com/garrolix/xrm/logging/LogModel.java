/*
 * The body of an uploaded log entry, a single content string.
 */
package cn.com.garrolix.xrm.logging;

/**
 * 上传的日志内容
 */
public class LogModel {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
