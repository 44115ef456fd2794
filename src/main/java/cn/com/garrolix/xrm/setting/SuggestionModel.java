/*
 * Holds a suggestion's id, content, creator and user name as plain get/set fields with no
 * validation. SettingManager.saveSuggestion passes an instance to the REST client's post.
 */
package cn.com.garrolix.xrm.setting;

/**
 * 建议信息
 */

public class SuggestionModel {
    private String Id;
    private String Content;
    private String CreateBy;
    private String UserName;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getCreateBy() {
        return CreateBy;
    }

    public void setCreateBy(String createBy) {
        CreateBy = createBy;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
