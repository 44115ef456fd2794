/*
 * Holds a notification's extra payload for JSON. The annotations on both getters and setters bind
 * Action, read as an int, and Content to capitalised keys in both directions.
 */
package cn.com.garrolix.xrm.notification;

import com.alibaba.fastjson.annotation.JSONField;

public class NotificationExtraModel {

    private int mAction;
    private String mContent;

    @JSONField(name = "Action")
    public int getAction() {
        return mAction;
    }

    @JSONField(name = "Action")
    public void setAction(int action) {
        mAction = action;
    }

    @JSONField(name = "Content")
    public String getContent() {
        return mContent;
    }

    @JSONField(name = "Content")
    public void setContent(String content) {
        mContent = content;
    }

}
