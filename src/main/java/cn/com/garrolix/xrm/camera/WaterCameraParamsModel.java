/*
 * Carries the watermark text (day, hour, location, place and name) from the capture page to the
 * preview page. It is Serializable so it can travel in an Intent extra.
 */
package cn.com.garrolix.xrm.camera;

import java.io.Serializable;

/**
 * 水印内容：日期、时间、地址、地点与姓名，由拍照页交给预览页
 */
public class WaterCameraParamsModel implements Serializable {
    /**
     * All fields hold text as given; this model does no formatting or validation, and unset fields
     * stay null.
     */
    private String day;
    private String hour;
    private String location;
    private String poiInfo;
    private String name;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPoiInfo() {
        return poiInfo;
    }

    public void setPoiInfo(String poiInfo) {
        this.poiInfo = poiInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
