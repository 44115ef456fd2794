/*
 * Local row for one contact, stored through ActiveAndroid and filled from server JSON by fastjson
 * through the annotated accessors. Rows are grouped by the Owner column. The column names are the
 * strings that ContactManager's where clauses and loadAll's orderBy match on, so renaming a column
 * means changing that query text too.
 */
package cn.com.garrolix.contact;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Arrays;
import java.util.List;

/**
 * 联系人，按所属用户（Owner）保存在本地
 */
@Table(name = "Contact")
public class Contact extends Model {
    /**
     * Set from CurrentUser's id before each save in ContactManager. Every query in this package
     * filters on it, so one device can hold the contact lists of several users side by side.
     */
    @Column(name = "Owner")
    private String mOwner;
    @Column(name = "UserId")
    private String mUserId;
    @Column(name = "Code")
    private String mCode;
    @Column(name = "Name")
    private String mName;
    @Column(name = "PinYin")
    private String mPinYin;
    @Column(name = "Position")
    private String mPosition;
    @Column(name = "BusinessName")
    private String mBusinessName;
    @Column(name = "Telephone")
    private String mTelephone;
    @Column(name = "EmailAddress")
    private String mEmailAddress;
    @Column(name = "Avatar")
    private byte[] mAvatar;

    public String getOwner() { return mOwner; }
    public void setOwner(String owner) { mOwner = owner; }

    /**
     * JSON keys differ from the field names: SystemUserId, UserCode, UserName and Phone are the
     * server's names. Getter and setter both carry them, so parsing and serializing agree.
     */
    @JSONField(name = "SystemUserId")
    public String getUserId() { return mUserId; }
    @JSONField(name = "SystemUserId")
    public void setUserId(String userId) { mUserId = userId; }

    @JSONField(name = "UserCode")
    public String getCode() { return mCode; }
    @JSONField(name = "UserCode")
    public void setCode(String code) { mCode = code; }

    @JSONField(name = "UserName")
    public String getName() { return mName; }
    @JSONField(name = "UserName")
    public void setName(String name) { mName = name; }

    @JSONField(name = "PinYin")
    public String getPinYin() { return mPinYin; }
    @JSONField(name = "PinYin")
    public void setPinYin(String pinYin) { mPinYin = pinYin; }

    @JSONField(name = "Position")
    public String getPosition() { return mPosition; }
    @JSONField(name = "Position")
    public void setPosition(String position) { mPosition = position; }

    @JSONField(name = "BusinessName")
    public String getBusinessName() { return mBusinessName; }
    @JSONField(name = "BusinessName")
    public void setBusinessName(String businessName) { mBusinessName = businessName; }

    @JSONField(name = "Phone")
    public String getTelephone() { return mTelephone; }
    @JSONField(name = "Phone")
    public void setTelephone(String telephone) { mTelephone = telephone; }

    @JSONField(name = "EmailAddress")
    public String getEmailAddress() { return mEmailAddress; }
    @JSONField(name = "EmailAddress")
    public void setEmailAddress(String emailAddress) { mEmailAddress = emailAddress; }

    /**
     * Excluded from JSON in both directions, so a contact parsed from the server always arrives
     * with a null avatar and ContactManager has to copy the stored bytes across.
     */
    @JSONField(serialize = false, deserialize = false)
    public byte[] getAvatar() { return mAvatar; }
    @JSONField(serialize = false, deserialize = false)
    public void setAvatar(byte[] avatar) { mAvatar = avatar; }

    /**
     * 同一联系人的服务器数据是否与本地相同（不比较头像）
     */
    boolean sameAs(Contact other) {
        // Compares the listed fields pairwise with null-safe equals. Code is left out because
        // callers only compare rows already matched by code, and Owner and Avatar are left out
        // because a parsed server contact has neither set. Example: a change of Phone alone
        // returns false and causes the row to be rewritten.
        return Arrays.equals(new String[]{mUserId, mName, mPinYin, mPosition, mBusinessName, mTelephone, mEmailAddress},
                new String[]{other.mUserId, other.mName, other.mPinYin, other.mPosition, other.mBusinessName,
                        other.mTelephone, other.mEmailAddress});
    }

    /**
     * 该用户的全部联系人，按拼音排序
     */
    public static List<Contact> loadAll(String owner) {
        // Ordering by PinYin ascending is what ContactAdapter's section lookup relies on to find
        // the first contact of a letter.
        return new Select().from(Contact.class).where("Owner=?", owner).orderBy("PinYin asc").execute();
    }
}
