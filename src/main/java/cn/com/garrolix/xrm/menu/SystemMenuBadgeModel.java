/*
 * Pairs a system menu code with its badge count; GridMenuAdapter shows a cell's badge image only
 * for a count above zero on the SystemMenuModel it renders.
 */
package cn.com.garrolix.xrm.menu;

public class SystemMenuBadgeModel {
    private String SystemMenuCode;
    private int SystemMenuBadge;

    /**
     * 设置系统菜单动态角标编码
     * @param systemMenuCode
     */
    public void setSystemMenuCode(String systemMenuCode) {
        this.SystemMenuCode = systemMenuCode;
    }

    /**
     * 获取系统菜单动态角标编码
     * @return
     */
    public String getSystemMenuCode() {
        return SystemMenuCode;
    }

    /**
     * 设置菜单角标大小
     * @param systemMenuBadge
     */
    public void setSystemMenuBadge(int systemMenuBadge) {
        this.SystemMenuBadge = systemMenuBadge;
    }

    /**
     * 获取菜单角标大小
     * @return
     */
    public int getSystemMenuBadge() {
        return SystemMenuBadge;
    }
}
