/*
 * Request body for a password change. fastjson maps its three properties to the capitalised keys
 * Username, OldPassword and NewPassword, which differ from the Java field names.
 * ChangePasswordActivity fills it and passes it to SettingManager.changePasswordSync.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

public class ChangePasswordModel {

    /**
     * 账号
     */
    private String mUserName;
    @JSONField(name = "Username")
    public String getUserName() { return mUserName; }
    @JSONField(name = "Username")
    public void setUserName(String value) { mUserName = value; }

    /**
     * 旧密码
     */
    private String mOldPwd;
    @JSONField(name = "OldPassword")
    public String getOldPwd() { return mOldPwd; }
    @JSONField(name = "OldPassword")
    public void setOldPwd(String value) { mOldPwd = value; }

    /**
     * 新密码
     */
    private String mNewPwd;
    @JSONField(name = "NewPassword")
    public String getNewPwd() { return mNewPwd; }
    @JSONField(name = "NewPassword")
    public void setNewPwd(String value) { mNewPwd = value; }
}
