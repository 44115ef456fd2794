/*
 * Request body for a phone change. fastjson maps its single property to the JSON key PhoneNumber,
 * and ChangeTelephoneActivity fills it.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

public class ChangeTelephoneModel {

    /**
     * 电话号码
     */
    private String mPhoneNumber;
    @JSONField(name = "PhoneNumber")
    public String getPhoneNumber() { return mPhoneNumber; }
    @JSONField(name = "PhoneNumber")
    public void setPhoneNumber(String value) { mPhoneNumber = value; }
}
