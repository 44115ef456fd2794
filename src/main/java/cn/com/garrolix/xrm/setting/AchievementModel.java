/*
 * Carries achievement figures as fastjson-bound properties whose JSON keys match the field names
 * exactly, and AchievementResponse wraps it as its payload. A figure missing from the JSON is
 * never set, so it keeps the Java default of 0 or 0.0f.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

public class AchievementModel {

    /**
     * 下订单数
     */
    private int orderCount;
    @JSONField(name = "orderCount")
    public int getOrderCount() { return orderCount; }
    @JSONField(name = "orderCount")
    public void setOrderCount(int value) { this.orderCount = value; }

    /**
     * 获得积分
     */
    private int pointCount;
    @JSONField(name = "pointCount")
    public int getPointCount() { return pointCount; }
    @JSONField(name = "pointCount")
    public void setPointCount(int value) { this.pointCount = value; }
    
    /**
     * 星级评分
     */
    private float starScore;
    @JSONField(name = "starScore")
    public float getStarScore() { return starScore; }
    @JSONField(name = "starScore")
    public void setStarScore(float value) { this.starScore = value; }
}
