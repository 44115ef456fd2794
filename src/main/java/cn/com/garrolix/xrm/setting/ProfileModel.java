/*
 * Holds seven string profile values, each read and written through a matching getter and setter
 * with no validation or conversion. Every field stays null until its setter is called.
 */
package cn.com.garrolix.xrm.setting;

public class ProfileModel {
    /**
     * Field names begin upper-case while setter parameters begin lower-case, so the setters assign
     * the fields without a this qualifier.
     */
    private String SystemUserId;
    private String UserName;
    private String UserCode;
    private String FriendlyName;
    private String EmailAddress;
    private String Phone;
    private String BusinessUnitName;

    public String getSystemUserId() {
        return SystemUserId;
    }

    public void setSystemUserId(String systemUserId) {
        SystemUserId = systemUserId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getUserCode() {
        return UserCode;
    }

    public void setUserCode(String userCode) {
        UserCode = userCode;
    }

    public String getFriendlyName() {
        return FriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        FriendlyName = friendlyName;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        EmailAddress = emailAddress;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getBusinessUnitName() {
        return BusinessUnitName;
    }

    public void setBusinessUnitName(String businessUnitName) {
        BusinessUnitName = businessUnitName;
    }
}
