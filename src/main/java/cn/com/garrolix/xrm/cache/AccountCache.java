/*
 * A plain holder for a cached login account: its name, department and creation time, each read and
 * written through a getter and setter with no checks.
 */
package cn.com.garrolix.xrm.cache;

import java.util.Date;

/**
 * 缓存的登录账号
 */
public class AccountCache {
    private String account;
    private String departName;
    /**
     * Getters and setters store and return this object as is.
     */
    private Date createTime;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
