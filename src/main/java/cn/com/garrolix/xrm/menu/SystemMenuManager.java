/*
 * Fetches the current user's menu tree and badge counts from the server and mirrors them into the
 * local SystemMenuModel table. syncSystemMenus fetches the tree through getSyncSystemMenus. Then,
 * in one ActiveAndroid transaction, it clears the user's rows, saves the tree with
 * recursionSaveSystemMenus, and stores the returned sync time and style on SystemUserModel.
 * syncSystemMenuBadges writes fetched counts onto stored rows by menu code. Each query keys on
 * CurrentUser's id as read at the time of the call.
 */
package cn.com.garrolix.xrm.menu;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ContextInstances;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.xrm.user.SystemUserModel;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Keeps one manager per Context while both are in use, so repeated calls with the same Context
 * return the same instance.
 */
public class SystemMenuManager {
    /**
     * Shared by all callers; getInstance reads and fills it while holding the class lock, so two
     * threads asking with the same Context get one manager.
     */
    private static final ContextInstances<SystemMenuManager> sMenuManagers = new ContextInstances<SystemMenuManager>();

    /**
     * Must be a BaseActivity: both fetch methods cast it to reach the REST client, so any other
     * Context fails there with ClassCastException.
     */
    private Context mContext;

    private SystemMenuManager(Context context) {
        this.mContext = context;
    }

    /**
     * 获取实例
     *
     * @param context 所属Context
     * @return SystemMenuManager
     */
    public synchronized static SystemMenuManager getInstance(Context context) {
        // A null Context yields null rather than an exception, so callers must check the result.
        if (context == null) {
            return null;
        }
        SystemMenuManager manager = sMenuManagers.get(context);
        return manager != null ? manager : sMenuManagers.put(context, new SystemMenuManager(context));
    }

    /**
     * 同步系统菜单
     *
     * @throws IOException
     */
    public void syncSystemMenus() throws IOException {
        MobileSystemMenuModel model = getSyncSystemMenus();
        // A null payload ends the sync before any transaction, leaving stored menus, sync time and
        // style as they were.
        if (model == null) {
            return;
        }
        ActiveAndroid.beginTransaction();
        try {
            String owner = CurrentUser.getInstance().getId();
            // Stored menus are replaced only when the server sends at least one menu; a null or
            // empty list keeps the old rows while the sync time and style below are still written.
            if (model.getSystemMenuList() != null && model.getSystemMenuList().size() > 0) {
                deleteAllSystemMenus();
                recursionSaveSystemMenus(model.getSystemMenuList());
            }
            SystemUserModel.updateSystemMenuSyncTime(owner, model.getSystemMenuSyncTime());
            SystemUserModel.updateSystemMenuStyle(owner, model.getSystemMenuStyle());

            // Without this mark endTransaction rolls back, so a throw from the delete, any save or
            // either user update leaves the table as it was.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private MobileSystemMenuModel getSyncSystemMenus() throws IOException {
        String syncTime = SystemUserModel.getSystemMenuSyncTime(CurrentUser.getInstance().getId());
        // A missing sync time is sent as an empty path segment, giving a URL that ends in
        // MobileMenu/.
        syncTime = syncTime == null ? "" : syncTime;
        String serverUrl = AppUtils.getServerUrl(mContext);
        String url = null;
        try {
            // The time is URL-encoded into the path, e.g. "a b:c" becomes "a+b%3Ac".
            url = serverUrl + "api/PortalMenu/MobileMenu/{0}".replace("{0}", URLEncoder.encode(syncTime, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        MobileMenuContainer container = ((BaseActivity) (mContext)).getRestClient().getObjectSync(url,MobileMenuContainer.class);
        // A non-zero error code becomes a RuntimeException carrying the server message, which
        // reaches callers of syncSystemMenus beside the declared IOException.
        if (container.getErrorCode() != 0) {
            throw new RuntimeException(container.getMessage());
        }
        return container.getData();
    }

    /**
     * 同步菜单角标
     *
     * @throws IOException
     */
    public void syncSystemMenuBadges() throws IOException {
        List<SystemMenuBadgeModel> badges = getSystemMenuBadges();
        // No badges means no transaction and no writes.
        if (badges == null || badges.size() == 0) {
            return;
        }
        ActiveAndroid.beginTransaction();
        try {
	        for (SystemMenuBadgeModel badge : badges) {
	            // Rows are matched by code with no Owner condition, so every stored row with that
	            // code, for any owner, takes the count; codes not stored match no row.
	            new Update(SystemMenuModel.class)
	                .set("SystemMenuBadge=?", badge.getSystemMenuBadge())
	                .where("SystemMenuCode=?", badge.getSystemMenuCode())
	                .execute();
	        }
	        ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private List<SystemMenuBadgeModel> getSystemMenuBadges() throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/SystemMenu/GetBadges";
        return ((BaseActivity) mContext).getRestClient().getArraySync(url,SystemMenuBadgeModel.class);
    }

    private void recursionSaveSystemMenus(List<SystemMenuModel> menus) {
        if (menus == null || menus.size() == 0) {
            return;
        }
        String owner = CurrentUser.getInstance().getId();
        SystemMenuModel menuModel;
        String menuId;
        for (SystemMenuModel menu : menus) {
            // 菜单ID
            menuId = menu.getSystemMenuId();

            // An entry without an id is skipped together with its whole subtree, since the
            // recursive call below is never reached for it.
            if (StringUtils.isNullOrEmpty(menuId)) {
                continue;
            }

            // After deleteAllSystemMenus this finds a row only when the same id appeared earlier
            // in this payload; the later entry then overwrites that row instead of adding a second
            // one.
            menuModel = SystemMenuModel.getSystemMenuById(owner, menuId);
            if (menuModel == null) {
                menuModel = new SystemMenuModel();
                menuModel.setSystemMenuId(menuId);
                menuModel.setOwner(owner);
            }

            // 其他属性
            menuModel.setSystemMenuCode(menu.getSystemMenuCode());
            menuModel.setSystemMenuName(menu.getSystemMenuName());
            menuModel.setParentSystemMenuId(menu.getParentSystemMenuId());
            menuModel.setParentSystemMenuCode(menu.getParentSystemMenuCode());
            menuModel.setSystemMenuUrl(menu.getSystemMenuUrl());
            menuModel.setSystemMenuIcon(menu.getSystemMenuIcon());
            menuModel.setDisplayOrder(menu.getDisplayOrder());
            // Each parent is saved before its children, walking the payload depth-first; the badge
            // is not copied, so it keeps its stored value, or 0 on a new row.
            menuModel.save();
            recursionSaveSystemMenus(menu.getChildren());
        }
    }

    /**
     * 删除所有系统菜单
     */
    private void deleteAllSystemMenus() {
        // Limited to the current user's rows, unlike clearLocalMenus.
        new Delete().from(SystemMenuModel.class)
                .where("Owner=?", CurrentUser.getInstance().getId())
                .execute();
    }

    /**
     * 删除所有本地化系统菜单
     */
    public void clearLocalMenus() {
        ActiveAndroid.beginTransaction();
        try {
            // No Owner condition, so rows of every user are removed.
            new Delete().from(SystemMenuModel.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
