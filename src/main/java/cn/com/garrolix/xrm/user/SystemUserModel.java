/*
 * Stores locally which users have signed in on this device, as rows of an ActiveAndroid table
 * looked up by SystemUserId. Instance accessors map to columns, and the static helpers each run
 * one SQL query. A login is written through save, which upserts by user id and stamps LoginTime.
 * The read helpers order by LoginTime descending to pick the latest sign-in. Column helpers select
 * only Id plus one column, or update one column in place, so the rest of a row is never
 * overwritten. Helpers acting on the current user take its id from CurrentUser and do nothing when
 * that id is empty.
 */
package cn.com.garrolix.xrm.user;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.Date;
import java.util.List;

@Table(name = "SystemUserModel")
public class SystemUserModel extends Model
{
    /**
     * Lookup key for most helpers; the Column annotation sets no unique constraint, and save keeps
     * one row per id by updating any existing row.
     */
    @Column(name = "SystemUserId")
    private String mSystemUserId;

    public void setSystemUserId(String systemUserId) {
        mSystemUserId = systemUserId;
    }

    public String getSystemUserId() {
        return mSystemUserId;
    }

    @Column(name = "SystemUserCode")
    private String mSystemUserCode;

    public void setSystemUserCode(String systemUserCode) {
        mSystemUserCode = systemUserCode;
    }

    public String getSystemUserCode() {
        return mSystemUserCode;
    }

    /**
     * Stored exactly as passed in; resetPassword blanks it together with RememberPassword.
     */
    @Column(name = "Password")
    private String mPassword;

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Set to 1 by updateJPushRegistered and read back through the static isJPushRegistered.
     */
    @Column(name="JPushRegistered")
    private boolean mJPushRegistered;

    public void setJPushRegistered(boolean mJPushRegistered) {
        this.mJPushRegistered = mJPushRegistered;
    }

    public boolean isJPushRegistered() {
        return mJPushRegistered;
    }

    @Column(name = "RememberPassword")
    private boolean mRememberPassword;

    @Column(name = "Avatar")
    private String mAvatar;

    /**
     * Per the comments on UpdateLoginType, 0 means logged in and 1 means logged out.
     */
    @Column(name = "LogOff")
    private int mLogOff;

    /**
     * Written for the current user by updateDevelopStatus.
     */
    @Column(name = "IsDevelop")
    private int mIsDevelop;

    public void setRememberPassword(boolean rememberPassword) {mRememberPassword = rememberPassword;}

    public String getAvatar() {return mAvatar;}

    public void setAvatar(String mAvatar) {this.mAvatar = mAvatar;}

    public boolean isRememberPassword() {
        return mRememberPassword;
    }

    public int getLogOff() {return mLogOff;}

    public void setLogOff(int mLogOff) {this.mLogOff = mLogOff;}

    public int getIsDevelop() { return mIsDevelop;}

    public void setIsDevelop(int isDevelop) {this.mIsDevelop = isDevelop;}

    public static boolean isJPushRegistered(String systemUserId)
    {
        // Only Id and JPushRegistered are selected, so other fields of the returned object stay at
        // defaults; a missing row yields false.
        SystemUserModel model = new Select("Id", "JPushRegistered").from(SystemUserModel.class).where("SystemUserId=?", systemUserId).executeSingle();
        if(model!=null)
        {
            return model.isJPushRegistered();
        }

        return false;
    }

    public static void updateJPushRegistered(String systemUserId)
    {
        // Update never inserts, so if no row has this id nothing is written and the flag stays
        // false.
        new Update(SystemUserModel.class).set("JPushRegistered=1").where("SystemUserId=?", systemUserId).execute();
    }

    /**
     * Stamped with the current time on each save; getLastLoginSystemUser and the user-code lookups
     * sort on it descending.
     */
    @Column(name="LoginTime")
    private Date mLoginTime;

    public void setLoginTime(Date mLoginTime) {
        this.mLoginTime = mLoginTime;
    }

    public Date getLoginTime() {
        return mLoginTime;
    }

    /**
     * Kept as the string the caller supplies; no date parsing happens here.
     */
    @Column(name="ContactSyncTime")
    private String mContactSyncTime;

    public void setContactSyncTime(String mContactSyncTime) {
        this.mContactSyncTime = mContactSyncTime;
    }

    public String getContactSyncTime() {
        return mContactSyncTime;
    }

    @Column(name="SystemMenuSyncTime")
    private String mSystemMenuSyncTime;

    public void setSystemMenuSyncTime(String mSystemMenuSyncTime) {
        this.mSystemMenuSyncTime = mSystemMenuSyncTime;
    }

    public String getSystemMenuSyncTime() {
        return mSystemMenuSyncTime;
    }

    /**
     * getSystemMenuStyle reports 0 both for a missing row and for an empty id, so 0 cannot be told
     * apart from an unknown style.
     */
    @Column(name="SystemMenuStyle")
    private int mSystemMenuStyle;

    public void setSystemMenuStyle(int mSystemMenuStyle) {
        this.mSystemMenuStyle = mSystemMenuStyle;
    }

    public int getSystemMenuStyle() {
        return mSystemMenuStyle;
    }

    public static SystemUserModel loadFromDb(String systemUserId)
    {
        // Returns null when no row has this id; if several did, executeSingle returns just one of
        // them.
        return new Select().from(SystemUserModel.class).where("SystemUserId=?", systemUserId).executeSingle();
    }

    public static SystemUserModel loadFromDbByUserCode(String systemUserCode)
    {
        // One code can appear in several rows, so ordering by LoginTime descending makes
        // executeSingle return the most recent login.
        return new Select().from(SystemUserModel.class).where("SystemUserCode=?", systemUserCode).orderBy("LoginTime desc").executeSingle();
    }

    //按用户名查询用户信息（编码存为“用户名#版本#设备号”，按用户名部分匹配）
    public static SystemUserModel loadFromDbByUserName(String userName)
    {
        // Compares the first length+1 characters of the code with the name plus "#". For userName
        // abc this is substr(code,1,4)='abc#', which matches abc#2#x but not abcd#2#x or a bare
        // abc. userName must not be null, since its length is read.
        return new Select().from(SystemUserModel.class).where("substr(SystemUserCode,1,?)=?", userName.length() + 1, userName + "#").orderBy("LoginTime desc").executeSingle();
    }

    //存储用户信息
    public static void save(SystemUserModel dataModel) {

        if (dataModel == null) {
            return;
        }

        // Rows without an id are never written, because loadFromDb could not find them again.
        if (StringUtils.isNullOrEmpty(dataModel.getSystemUserId())) {
            return;
        }

        // Reusing the stored row keeps its ActiveAndroid Id, so save updates that row instead of
        // adding a second one.
        SystemUserModel appUserModel = loadFromDb(dataModel.getSystemUserId());
        if (appUserModel == null) {
            appUserModel = new SystemUserModel();
            appUserModel.setSystemUserId(dataModel.getSystemUserId());
        }

        // Only these columns are copied from dataModel; JPushRegistered, sync times, menu style
        // and IsDevelop keep their stored values, or defaults for a new row.
        appUserModel.setSystemUserCode(dataModel.getSystemUserCode());
        appUserModel.setRememberPassword(dataModel.isRememberPassword());
        appUserModel.setPassword(dataModel.getPassword());
        // Uses the current time, not a value from dataModel, so the user just saved becomes the
        // result of getLastLoginSystemUser.
        appUserModel.setLoginTime(new Date());
        appUserModel.setAvatar(dataModel.getAvatar());
        appUserModel.setLogOff(dataModel.getLogOff());
        appUserModel.save();
    }

    /**
     * @Title: deleteData
     * @Description: 删除数据库中的所有用户数据
     */
    public static void deleteData()
    {
        // Removes every row, for all users, not just the current one.
        new Delete().from(SystemUserModel.class).execute();
    }

    //根据登录时间，获取最后一次登录的用户
    public static SystemUserModel getLastLoginSystemUser()
    {
        // Newest LoginTime first, one row; returns null on an empty table.
        return new Select().from(SystemUserModel.class).limit(1).offset(0).orderBy("LoginTime desc").executeSingle();
    }

    //获取用户列表
    public static List<SystemUserModel> getAll() {

        return new Select().from(SystemUserModel.class).execute();
    }

    //更新登陆状态
    // 0 已登陆
    // 1 退出登陆
    public static void UpdateLoginType(String systemUserId)
    {
        // The in-memory token is cleared before the row is marked LogOff=1, so the session ends
        // even if no row matches the id.
        CurrentUser.getInstance().setToken(null);

        new Update(SystemUserModel.class).set("LogOff=?", 1).where("SystemUserId=?", systemUserId).execute();
        getLastLoginSystemUser();
    }

    //获取联系人最后同步时间
    public static String getContactSyncTime(String systemUserId)
    {
        // An empty id returns null just like a missing row, so callers get null in both cases.
        if(StringUtils.isNullOrEmpty(systemUserId))
        {
            return null;
        }

        SystemUserModel model = new Select("Id", "ContactSyncTime").from(SystemUserModel.class).where("SystemUserId=?", systemUserId).executeSingle();
        if(model!=null)
        {
            return model.getContactSyncTime();
        }

        return null;
    }

    //更新联系人同步时间
    public static void updateContactSyncTime(String systemUserId, String contactSyncTime)
    {
        // An empty id writes nothing; an id without a row changes nothing either, because Update
        // does not insert.
        if(StringUtils.isNullOrEmpty(systemUserId))
        {
            return;
        }

        new Update(SystemUserModel.class).set("ContactSyncTime=?", contactSyncTime).where("SystemUserId=?", systemUserId).execute();
    }

    //获取系统菜单最后同步时间
    public static String getSystemMenuSyncTime(String systemUserId)
    {
        if(StringUtils.isNullOrEmpty(systemUserId))
        {
            return null;
        }

        SystemUserModel model = new Select("Id", "SystemMenuSyncTime").from(SystemUserModel.class).where("SystemUserId=?", systemUserId).executeSingle();
        if(model!=null)
        {
            return model.getSystemMenuSyncTime();
        }

        return null;
    }

    //更新系统菜单同步时间
    public static void updateSystemMenuSyncTime(String systemUserId, String menuSyncTime)
    {
        if(StringUtils.isNullOrEmpty(systemUserId))
        {
            return;
        }

        new Update(SystemUserModel.class).set("SystemMenuSyncTime=?", menuSyncTime).where("SystemUserId=?", systemUserId).execute();
    }

    //获取系统菜单样式
    public static int getSystemMenuStyle(String systemUserId)
    {
        if(StringUtils.isNullOrEmpty(systemUserId))
        {
            return 0;
        }

        SystemUserModel model = new Select("Id", "SystemMenuStyle").from(SystemUserModel.class).where("SystemUserId=?", systemUserId).executeSingle();
        // Falls back to 0 when no row matches, the same value returned for an empty id.
        return model==null ? 0 : model.getSystemMenuStyle();
    }

    //更新系统菜单样式
    public static void updateSystemMenuStyle(String systemUserId, int menuStyle)
    {
        if(StringUtils.isNullOrEmpty(systemUserId))
        {
            return;
        }

        new Update(SystemUserModel.class).set("SystemMenuStyle=?", menuStyle).where("SystemUserId=?", systemUserId).execute();
    }

    //更新开发者模式
    public static void updateDevelopStatus(int develop)
    {
        // Nothing happens without a current user id; otherwise IsDevelop on that user's row is set
        // to the given value.
        if(StringUtils.isNullOrEmpty(CurrentUser.getInstance().getId()))
        {
            return;
        }

        new Update(SystemUserModel.class).set("IsDevelop=?", develop).where("SystemUserId=?", CurrentUser.getInstance().getId()).execute();
    }

    //重置密码
    public static void resetPassword()
    {
        if(StringUtils.isNullOrEmpty(CurrentUser.getInstance().getId()))
        {
            return;
        }

        // Clears remembered credentials for the current user only: RememberPassword becomes 0 and
        // Password an empty string, while other rows are untouched.
        new Update(SystemUserModel.class).set("RememberPassword=0,Password=''").where("SystemUserId=?", CurrentUser.getInstance().getId()).execute();
    }
}
