/*
 * Carries a user profile as received from a remote service, mapped by fastjson. Each getter and
 * setter pair carries the same JSONField name, so a field is read and written under one external
 * key. For example, userId maps to SystemUserId and qrImage maps to Data. Values are held as
 * delivered, with no validation or conversion here. Primitive fields keep Java's false or 0 when
 * their setter is never called.
 */
package cn.com.garrolix.xrm.user;

import com.alibaba.fastjson.annotation.JSONField;

public class RemoteUserModel
{
    /**
     * Plain string constants; menus holds the permission strings, and nothing in this class checks
     * the array against these values.
     */
    public static final String MENU_SHOP = "shop";
    public static final String MENU_OLDNEW = "oldnew";
    /**用户id**/
    private String userId;
    /**用户昵称**/
    private String nickname;
    /**邮箱**/
    private String emailAddress;
    /**手机号码**/
    private String telephone;
    /**账号*/
    private String username;

    /**用户角色**/
    private int userRole;

    /**部门id**/
    private String departId;
    /**部门名称**/
    private String departName;
    /**是否允许登录App**/
    private boolean canLoginApp;

    /**是否已经认证**/
    private boolean isCertified;

    /**用户头像**/
    private String avatarUrl;

    /**真实名字*/
    private String name;

    /**身份证号**/
    private String idnumber;

    /**头像基本字符串**/
    private String userImage;

    /**二维码图片字符串**/
    private String qrImage;

    /**菜单权限字符串**/
    private String[] menus;

    /**IsShowWorkLead功能显示标记*/
    private boolean IsShowWorkLead;

    /**IsShowTakeGoods拿货权限标记*/
    private boolean IsShowTakeGoods;

    /**
     * Boxed Integer, so it stays null when never set instead of reading as 0; unlike most fields
     * it has no JSONField annotation.
     */
    private Integer loginTwiceVersion;

    @JSONField(name="SystemUserId")
    public String getUserId() {
        return userId;
    }

    @JSONField(name="SystemUserId")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The account name is bound to the key UserCode, while the key UserName fills nickname below,
     * so the JSON and Java names are crossed.
     */
    @JSONField(name="UserCode")
    public String getUsername() {
        return username;
    }

    @JSONField(name="UserCode")
    public void setUsername(String username) {
        this.username = username;
    }

    @JSONField(name="UserName")
    public String getNickname() {
        return nickname;
    }

    @JSONField(name="UserName")
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The getter is canLoginApp and the setter setLoginApp, outside the usual get/set/is pattern;
     * the JSONField annotation on both names the CanLoginApp key explicitly.
     */
    @JSONField(name="CanLoginApp")
    public boolean canLoginApp() {
        return canLoginApp;
    }

    @JSONField(name="CanLoginApp")
    public void setLoginApp(boolean loginApp) {
        canLoginApp = loginApp;
    }

    /**
     * Keys must match the service's spelling and case exactly, as in OutterUserDepartId, or the
     * value is not bound.
     */
    @JSONField(name="OutterUserDepartId")
    public String getDepartId() {
        return departId;
    }

    @JSONField(name="OutterUserDepartId")
    public void setDepartId(String departId) {
        this.departId = departId;
    }

    @JSONField(name="OutterUserDepartName")
    public String getDepartName() {
        return departName;
    }

    @JSONField(name="OutterUserDepartName")
    public void setDepartName(String departName) {
        this.departName = departName;
    }

    @JSONField(name="UserRole")
    public int getUserRole() {
        return userRole;
    }

    @JSONField(name="UserRole")
    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    @JSONField(name="Phone")
    public String getTelephone() {
        return telephone;
    }

    @JSONField(name="Phone")
    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    @JSONField(name="EmailAddress")
    public String getEmailAddress() {
        return emailAddress;
    }

    @JSONField(name="EmailAddress")
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @JSONField(name="AvatarUrl")
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @JSONField(name="AvatarUrl")
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Unlike most keys here this one begins in lower case, isCertified, and it must match that
     * form exactly.
     */
    @JSONField(name="isCertified")
    public boolean getCertified() {
        return isCertified;
    }

    @JSONField(name="isCertified")
    public void setCertified(boolean certified) {
        isCertified = certified;
    }

    /**
     * Real name and ID number come from keys with a new_ prefix, separate from UserName, which
     * fills nickname.
     */
    @JSONField(name="new_name")
    public String getName() {
        return name;
    }

    @JSONField(name="new_name")
    public void setName(String name) {
        this.name = name;
    }

    @JSONField(name="new_idnumber")
    public String getIdnumber() {
        return idnumber;
    }

    @JSONField(name="new_idnumber")
    public void setIdnumber(String idnumber) {
        this.idnumber = idnumber;
    }

    /**
     * The avatar image arrives as a string under fileBase64Content, separate from avatarUrl.
     */
    @JSONField(name="fileBase64Content")
    public String getUserImage() {
        return userImage;
    }

    @JSONField(name="fileBase64Content")
    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    /**
     * The QR image string is bound to the generic key Data, so any other response field named Data
     * would land here too.
     */
    @JSONField(name="Data")
    public String getQrImage() {
        return qrImage;
    }

    @JSONField(name="Data")
    public void setQrImage(String qrImage) {
        this.qrImage = qrImage;
    }

    /**
     * The same array reference is stored and returned, so a caller editing the returned array
     * changes this model.
     */
    @JSONField(name="Menus")
    public String[] getMenus() {
        return menus;
    }

    @JSONField(name="Menus")
    public void setMenus(String[] menus) {
        this.menus = menus;
    }

    /**
     * The field keeps the capitalised form of the JSON key, while the accessors use the isX/setX
     * form.
     */
    @JSONField(name="IsShowWorkLead")
    public boolean isShowWorkLead() {
        return IsShowWorkLead;
    }

    @JSONField(name="IsShowWorkLead")
    public void setShowWorkLead(boolean showWorkLead) {
        IsShowWorkLead = showWorkLead;
    }

    /**
     * No JSONField here, so fastjson binds this pair by its default bean naming rather than an
     * explicit key.
     */
    public boolean isShowTakeGoods() {
        return IsShowTakeGoods;
    }

    public void setShowTakeGoods(boolean showTakeGoods) {
        IsShowTakeGoods = showTakeGoods;
    }

    public Integer getLoginTwiceVersion() { return loginTwiceVersion; }

    public void setLoginTwiceVersion(Integer loginTwiceVersion) { this.loginTwiceVersion = loginTwiceVersion; }
}
