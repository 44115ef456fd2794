/*
 * Unread counts for messages, system notices and other items, bound from JSON by fastjson.
 */
package cn.com.garrolix.xrm.message;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 未读消息数：消息、系统通知与其他
 */
public class UnreadMessageModel {
    /**
     * The JSON keys are capitalised (MsgCount, SysCount, OtherCount). A missing key leaves its
     * count at 0.
     */
    @JSONField(name = "MsgCount")
    private int msgCount;
    @JSONField(name = "SysCount")
    private int sysCount;
    @JSONField(name = "OtherCount")
    private int otherCount;

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public int getSysCount() {
        return sysCount;
    }

    public void setSysCount(int sysCount) {
        this.sysCount = sysCount;
    }

    public int getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(int otherCount) {
        this.otherCount = otherCount;
    }
}
