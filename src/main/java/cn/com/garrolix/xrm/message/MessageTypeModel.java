/*
 * Stores one message type per code in the MessageTypeModel table. Code and Name carry JSONField
 * names for the server's type list. Icon is filled separately by MessageManager and kept across
 * syncs.
 */
package cn.com.garrolix.xrm.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.annotation.JSONField;

@Table(name = "MessageTypeModel")
public class MessageTypeModel extends Model {

    @Column(name = "Code")
    private String mCode;

    @Column(name = "Name")
    private String mName;

    @Column(name = "Icon")
    private String mIcon;

    @JSONField(name="Code")
    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    @JSONField(name="Name")
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIcon() { return mIcon; }

    public void setIcon(String icon) { mIcon = icon; }


    /**
     * Looks up by code alone, with no owner, so stored types are shared by every user of the app.
     * Returns null when the code is not stored.
     */
    public static MessageTypeModel loadFromDb(String code)
    {
        return new Select()
                .from(MessageTypeModel.class)
                .where("Code=?", code)
                .executeSingle();
    }
}
