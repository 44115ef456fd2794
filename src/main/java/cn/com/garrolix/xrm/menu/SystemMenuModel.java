/*
 * Persists one menu entry as an ActiveAndroid row and also serves fastjson as the shape of the
 * server's menu JSON. The JSONField names map server keys onto columns, e.g. MenuSeq fills
 * DisplayOrder and MenuCode fills SystemMenuCode. The tree is stored flat, each row pointing to
 * its parent by ParentSystemMenuCode. The in-memory children list is filled only by parsing or by
 * loadTree. The static queries read one owner's rows as a flat child list, a two-level tree, one
 * parent's children or a single id.
 */
package cn.com.garrolix.xrm.menu;

import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 菜单实体模型
 */
@Table(name = "SystemMenuModel")
public class SystemMenuModel extends Model {
    @Column(name = "SystemMenuId")
    private String mSystemMenuId;

    @Column(name = "SystemMenuCode")
    private String mSystemMenuCode;

    @Column(name = "SystemMenuName")
    private String mSystemMenuName;

    @Column(name = "ParentSystemMenuId")
    private String mParentSystemMenuId;

    @Column(name = "ParentSystemMenuCode")
    private String mParentSystemMenuCode;

    @Column(name = "SystemMenuUrl")
    private String mSystemMenuUrl;

    @Column(name = "SystemMenuIcon")
    private String mSystemMenuIcon;

    /**
     * Has no JSON name; it is set only by the badge sync update, and a new row saved without it
     * stores 0.
     */
    @Column(name = "SystemMenuBadge")
    private int mSystemMenuBadge;

    @Column(name = "DisplayOrder")
    private int mDisplayOrder;

    /**
     * Every query below filters on this; the sync sets it only when creating a row.
     */
    @Column(name = "Owner")
    private String mOwner;

    /**
     * Has no Column annotation, so it is never saved, and rows read back from the table start with
     * it null.
     */
    private List<SystemMenuModel> mChildren;

    /**
     * Each JSON key is declared on both setter and getter so parsing and serializing use the same
     * name.
     */
    @JSONField(name = "SystemMenuId")
    public void setSystemMenuId(String systemMenuId) {
        this.mSystemMenuId = systemMenuId;
    }

    @JSONField(name = "MenuCode")
    public void setSystemMenuCode(String systemMenuCode) {
        this.mSystemMenuCode = systemMenuCode;
    }

    @JSONField(name = "MenuName")
    public void setSystemMenuName(String systemMenuName) {
        this.mSystemMenuName = systemMenuName;
    }

    @JSONField(name = "MenuSeq")
    public void setDisplayOrder(int displayOrder) {
        this.mDisplayOrder = displayOrder;
    }

    @JSONField(name = "ParentMenuId")
    public void setParentSystemMenuId(String parentSystemMenuId) {
        this.mParentSystemMenuId = parentSystemMenuId;
    }

    @JSONField(name = "ParentMenuCode")
    public void setParentSystemMenuCode(String parentSystemMenuCode) {
        this.mParentSystemMenuCode = parentSystemMenuCode;
    }

    @JSONField(name = "MenuUrl")
    public void setSystemMenuUrl(String systemMenuUrl) {
        this.mSystemMenuUrl = systemMenuUrl;
    }

    @JSONField(name = "MenuIcon")
    public void setSystemMenuIcon(String systemMenuIcon) {
        this.mSystemMenuIcon = systemMenuIcon;
    }

    @JSONField(name = "Children")
    public void setChildren(List<SystemMenuModel> children) {
        mChildren = children;
    }

    public void setSystemMenuBadge(int systemMenuBadge) {
        this.mSystemMenuBadge = systemMenuBadge;
    }

    @JSONField(name = "SystemMenuId")
    public String getSystemMenuId() {
        return mSystemMenuId;
    }

    @JSONField(name = "MenuCode")
    public String getSystemMenuCode() {
        return mSystemMenuCode;
    }

    @JSONField(name = "MenuName")
    public String getSystemMenuName() {
        return mSystemMenuName;
    }

    @JSONField(name = "ParentMenuId")
    public String getParentSystemMenuId() {
        return mParentSystemMenuId;
    }

    @JSONField(name = "ParentMenuCode")
    public String getParentSystemMenuCode() {
        return mParentSystemMenuCode;
    }

    @JSONField(name = "MenuUrl")
    public String getSystemMenuUrl() {
        return mSystemMenuUrl;
    }

    @JSONField(name = "MenuIcon")
    public String getSystemMenuIcon() {
        return mSystemMenuIcon;
    }

    public int getSystemMenuBadge() {
        return mSystemMenuBadge;
    }

    @JSONField(name = "MenuSeq")
    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setOwner(String owner) {
        this.mOwner = owner;
    }

    @JSONField(name = "Children")
    public List<SystemMenuModel> getChildren() {
        return mChildren;
    }

    /**
     * 载入全部本地系统菜单项
     *
     * @param owner 所有者
     * @return List<SystemMenuModel>
     */
    public static List<SystemMenuModel> loadAll(String owner) {
        // An empty or null owner returns null, not an empty list.
        if (StringUtils.isNullOrEmpty(owner)) {
            return null;
        }
        // Self-join of child rows a to their parent rows b by code within one owner, leaving out
        // top-level rows and rows whose parent code matches no stored row. Ordering is by parent
        // then child order, e.g. parent Q (order 0) with one child and parent P (order 1) with
        // children of order 2 and 1 yield Q's child, then P's children in order 1, 2.
        return new Select().from(SystemMenuModel.class).as("a").innerJoin(SystemMenuModel.class).as("b")
                .on("a.ParentSystemMenuCode = b.SystemMenuCode")
                .where("a.ParentSystemMenuCode is not null and a.ParentSystemMenuCode<>'' and a.Owner=? and b.Owner=?", owner, owner)
                .orderBy("b.DisplayOrder,a.DisplayOrder asc").execute();
    }

    public static List<SystemMenuModel> loadTree(String owner) {
        if (StringUtils.isNullOrEmpty(owner)) {
            return null;
        }
        // Roots are rows whose parent code is null or empty, both matched by the IFNULL in
        // getChildrenByParentCode.
        List<SystemMenuModel> menus = getChildrenByParentCode(owner, "");
        if (menus == null) {
            return null;
        }
        // Only one level is attached: each root gets its direct children, whose own children list
        // stays null even when deeper rows exist.
        for (SystemMenuModel menu : menus) {
            List<SystemMenuModel> tempMenus = getChildrenByParentCode(owner, menu.getSystemMenuCode());
            menu.setChildren(tempMenus);
        }
        return menus;
    }

    public static List<SystemMenuModel> getChildrenByParentCode(String owner, String parentCode) {
        // IFNULL makes an empty parentCode match null and empty stored codes alike.
        return new Select().from(SystemMenuModel.class)
                .where("IFNULL(ParentSystemMenuCode,'')=? and Owner=?", parentCode, owner)
                .orderBy("DisplayOrder asc").execute();
    }

    public static SystemMenuModel getSystemMenuById(String owner, String menuId) {
        if (StringUtils.isNullOrEmpty(owner)) {
            return null;
        }
        // Either key empty returns null before querying.
        if (StringUtils.isNullOrEmpty(menuId)) {
            return null;
        }
        // executeSingle gives the first match or null; no unique constraint is declared here, and
        // one row per id and owner is kept only by the sync's lookup before creating.
        return new Select().from(SystemMenuModel.class)
                .where("SystemMenuId=? and Owner=?", menuId, owner)
                .executeSingle();
    }
}
