/*
 * Single in-memory holder of the signed-in user's identity and tokens, shared by the whole process
 * and lost when the process ends. Other code uses getId() as the owner key for local data, so
 * after logout those queries no longer match the previous user's rows.
 */
package cn.com.garrolix.corelib.app;

/**
 * 当前登录用户（进程内唯一）。token 为 null 表示未登录。
 */
public class CurrentUser {
    private static final CurrentUser sInstance = new CurrentUser();

    private String id;
    private String name;
    private String nickName;
    private String token;
    private String refreshToken;

    public static CurrentUser getInstance() {
        return sInstance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * 注销：清空所有登录信息
     */
    public void logout() {
        // Resets every field including id, so anything keyed on getId() afterwards sees null.
        id = null;
        name = null;
        nickName = null;
        token = null;
        refreshToken = null;
    }
}
