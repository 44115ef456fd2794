/*
 * Data holder for the system menu as the mobile client receives it: the sync time as text, an
 * integer style, and the list of SystemMenuModel entries that GridMenuAdapter renders. Each getter
 * returns the stored field as is, so the time and the list are null until their setters run.
 */
package cn.com.garrolix.xrm.menu;

import java.util.List;

/**
 * 格式化 由移动端请求的SystemMenu数据
 *
 */
public class MobileSystemMenuModel {

    /**
     * 系统菜单更新时间
     */
    private String mSystemMenuSyncTime;
    /**
     * 系统菜单样式
     */
    private int mSystemMenuStyle;
    /**
     * 系统菜单列表
     */
    private List<SystemMenuModel> mSystemMenuList;

    public String getSystemMenuSyncTime() {
        return mSystemMenuSyncTime;
    }

    public void setSystemMenuSyncTime(String mSystemMenuSyncTime) {
        this.mSystemMenuSyncTime = mSystemMenuSyncTime;
    }

    public int getSystemMenuStyle() {
        return mSystemMenuStyle;
    }

    public void setSystemMenuStyle(int mSystemMenuStyle) {
        this.mSystemMenuStyle = mSystemMenuStyle;
    }

    public List<SystemMenuModel> getSystemMenuList() {
        return mSystemMenuList;
    }

    public void setSystemMenuList(List<SystemMenuModel> mSystemMenuList) {
        this.mSystemMenuList = mSystemMenuList;
    }
}
