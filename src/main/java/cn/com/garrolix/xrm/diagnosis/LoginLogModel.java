/*
 * Bean for a login log entry, holding an id and the OS, app and Html5 versions. The fields keep
 * their capitalised names, and the client type is a constant rather than per-instance state.
 */
package cn.com.garrolix.xrm.diagnosis;

public class LoginLogModel {
    private String LoginLogId;
    /// <summary>
    /// 操作系统的版本
    /// </summary>
    private String OsVersion;
    /// <summary>
    /// APP版本
    /// </summary>
    private String AppVersion;
    /// <summary>
    /// Html5版本
    /// </summary>
    private String Html5Version;
    /// <summary>
    /// 客户端类型
    /// </summary>
    private static final int ClientType = 1;

    public void setLoginLogId(String loginLogId) {
        this.LoginLogId = loginLogId;
    }

    public String getLoginLogId() {
        return this.LoginLogId;
    }

    public void setOsVersion(String osVersion) {
        this.OsVersion = osVersion;
    }

    public String getOsVersion() {
        return this.OsVersion;
    }

    public void setAppVersion(String appVersion) {
        this.AppVersion = appVersion;
    }

    public String getAppVersion() {
        return this.AppVersion;
    }

    public void setHtml5Version(String html5Version) {
        this.Html5Version = html5Version;
    }

    public String getHtml5Version() {
        return this.Html5Version;
    }

    /**
     * There is no setter, so every instance reports 1.
     */
    public int getClientType() { return ClientType;}
}
