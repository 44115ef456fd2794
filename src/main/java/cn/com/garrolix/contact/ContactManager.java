/*
 * Keeps the local Contact table for the logged-in user in step with the server. syncContacts
 * downloads the list and rewrites changed rows inside one transaction; syncAvatars then fetches
 * images only for rows that still lack one. Because syncContacts carries existing avatar bytes
 * over when it replaces a row, calling it first and syncAvatars after downloads each avatar once.
 * Both calls block on network I/O, and the owner is read from CurrentUser at call time.
 */
package cn.com.garrolix.contact;

import android.content.Context;
import android.util.Base64;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.rest.RestResponseContainer;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 联系人管理：从服务器同步联系人与头像到本地
 */
public class ContactManager {
    private static final HashMap<Context, ContactManager> sContactManagers = new HashMap<Context, ContactManager>();

    private Context mContext;

    private ContactManager(Context context) {
        mContext = context;
    }

    public static synchronized ContactManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // One manager per Context object, created on first request and kept in the static map
        // afterwards.
        if (sContactManagers.get(context) == null) {
            sContactManagers.put(context, new ContactManager(context));
        }
        return sContactManagers.get(context);
    }

    private RestClient getRestClient() {
        // The Context given to getInstance must be a BaseActivity, or this cast fails when a sync
        // runs.
        return ((BaseActivity) mContext).getRestClient();
    }

    /**
     * 同步联系人：新增、修改并删除服务器上已没有的联系人
     *
     * @return 本地联系人是否有变化
     */
    public boolean syncContacts() throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/Contact/GetContacts";
        RestResponseContainer<List<Contact>> container = JsonUtils.parseObject(getRestClient().getSync(url),
                new TypeReference<RestResponseContainer<List<Contact>>>() {});
        // Any non-zero ErrorCode aborts before the database is touched, carrying the server's
        // message.
        if (container.getErrorCode() != 0) {
            throw new RuntimeException(container.getMessage());
        }
        String owner = CurrentUser.getInstance().getId();
        boolean changed = false;
        Set<String> codes = new HashSet<>();
        // Inserts, replacements and deletions commit together. If anything throws, endTransaction
        // in the finally runs without setTransactionSuccessful and the whole batch is rolled back.
        ActiveAndroid.beginTransaction();
        try {
            for (Contact remote : container.getData()) {
                codes.add(remote.getCode());
                Contact local = getContactByCode(remote.getCode());
                // Unchanged rows are skipped, so a sync that finds no differences returns false.
                if (local != null && local.sameAs(remote)) {
                    continue;
                }
                if (local != null) {
                    // A changed contact is replaced rather than updated. The avatar is copied from
                    // the old row first, since the parsed remote object never has one.
                    remote.setAvatar(local.getAvatar());
                    new Delete().from(Contact.class).where("Code=? and Owner=?", remote.getCode(), owner).execute();
                }
                remote.setOwner(owner);
                remote.save();
                changed = true;
            }
            // This second pass removes local rows whose code the server no longer returned.
            // Example: the server sends A and B, and the device holds an unchanged A and a C; A is
            // skipped, B is inserted, C is deleted, and the result is true.
            for (Contact local : Contact.loadAll(owner)) {
                if (!codes.contains(local.getCode())) {
                    new Delete().from(Contact.class).where("Code=? and Owner=?", local.getCode(), owner).execute();
                    changed = true;
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return changed;
    }

    /**
     * 为还没有头像的联系人下载头像
     *
     * @return 是否有新头像
     */
    public boolean syncAvatars() throws IOException {
        boolean changed = false;
        for (Contact contact : getAllContacts()) {
            // Any non-null avatar counts as present, even an empty array. Contacts without a user
            // id are never requested.
            if (contact.getAvatar() != null || StringUtils.isNullOrEmpty(contact.getUserId())) {
                continue;
            }
            String url = AppUtils.getServerUrl(mContext)
                    + "api/AvatarFile/GetBase64FileContentByObjectId?moduleType=SystemUser&objectid=" + contact.getUserId();
            String base64 = getRestClient().getSync(url);
            // An empty reply leaves the avatar null, so that contact is requested again on the
            // next call.
            if (StringUtils.isNullOrEmpty(base64)) {
                continue;
            }
            contact.setAvatar(Base64.decode(base64, Base64.DEFAULT));
            // Each contact is saved on its own, so avatars fetched before a failing request stay
            // stored.
            contact.save();
            changed = true;
        }
        return changed;
    }

    public Contact getContactByCode(String code) {
        return new Select().from(Contact.class)
                .where("Code=? and Owner=?", code, CurrentUser.getInstance().getId())
                .executeSingle();
    }

    public List<Contact> getAllContacts() {
        return Contact.loadAll(CurrentUser.getInstance().getId());
    }

    /**
     * 删除所有本地联系人
     */
    public void clearLocalContacts() {
        // There is no owner condition: rows of every user on the device are removed.
        new Delete().from(Contact.class).execute();
    }
}
