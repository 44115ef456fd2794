/*
 * Sends the settings-screen requests to the server and hands back their results. Each request
 * method builds its URL from AppUtils.getServerUrl plus a fixed API path and sends it through the
 * activity's RestClient. The one exception is tryConnect, which makes its own RestClient for a
 * base URL the caller passes in. Asynchronous methods forward the REST outcome to a
 * SettingManager.Callback. Synchronous methods block the calling thread and report server-side
 * errors by throwing.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.rest.RestResponseContainer;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ContextInstances;

import java.io.IOException;

/**
 * Keeps one instance per Context while both are in use. Every request method
 * except tryConnect casts the Context to BaseActivity, so those callers must pass an activity.
 */
public class SettingManager {
    /**
     * Static table from Context to manager, shared by every caller of getInstance.
     */
    private static final ContextInstances<SettingManager> sSettingManagers = new ContextInstances<>();
    private Context mContext;

    private SettingManager(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized so that two threads asking for the same Context cannot both miss the lookup and
     * create separate managers.
     */
    public static synchronized SettingManager getInstance(Context context) {
        if (context == null) {
            // A null Context gives null instead of a manager, so callers must check the result.
            return null;
        }
        SettingManager manager = sSettingManagers.get(context);
        // On a miss the new manager is stored, and the value returned by put is handed back as the
        // instance.
        return manager != null ? manager : sSettingManagers.put(context, new SettingManager(context));
    }

    /**
     * 检测服务器是否能够连接(同步方法)
     */
    public boolean tryConnect(final String url) {
        boolean isConnect = false;
        // The path is appended with no separator, so url must already end with a slash for the
        // result to be a valid address.
        String connectUrl = url + "api/app/connect";
        try {
            RestClient restClient = new RestClient(mContext);
            // Connect timeout of 30 000 ms.
            restClient.setConnectTimeout(1000 * 30);
            RestResponseContainer container = restClient.getObjectSync(connectUrl, RestResponseContainer.class);
            // Only error code 0 counts as connected. Any exception, including one from a null
            // container, leaves the result false.
            if (container.getErrorCode() == 0) {
                isConnect = true;
            }
        } catch (Exception e) {
            isConnect = false;
        }
        return isConnect;
    }

    public <T> void getProfile(final Callback callback) {
        String url = AppUtils.getServerUrl(mContext) + "api/PortalUser/UserInfo";
        ((BaseActivity) mContext).getRestClient().get(url, new RestClient.Callback<ProfileModel>(ProfileModel.class) {
            @Override
            public void onSuccess(ProfileModel profileModel) {
                // Profile results go to the ProfileModel overload of Callback.onSuccess; the other
                // async methods use the String overload.
                callback.onSuccess(profileModel);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }


    public void getAvatar(final Callback callback) {
        // The object id is read from CurrentUser at call time, so the avatar fetched is the one
        // for whoever is signed in at that moment.
        String url = AppUtils.getServerUrl(mContext) + "api/AvatarFile/GetBase64FileContentByObjectId?moduleType=SystemUser&objectid=" + CurrentUser.getInstance().getId();
        ((BaseActivity) mContext).getRestClient().get(url, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String s) {
                callback.onSuccess(s);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    public void changePasswordSync(ChangePasswordModel model) throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/PortalUser/ChangePassword";
        ChangePasswordResponse response = ((BaseActivity) mContext).getRestClient().postSync(url, model, ChangePasswordResponse.class);
        // A non-zero error code becomes an unchecked RuntimeException that carries the server
        // message, separate from the IOException raised for transport failures.
        if (response.getErrorCode() != 0)
            throw new RuntimeException(response.getMessage());
    }

    public void changeTelephoneSync(ChangeTelephoneModel model) throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/SystemUser/SetUserInfo";
        ((BaseActivity) mContext).getRestClient().postSync(url, model);
    }

    public void uploadAvatarSync(AvatarModel model) throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/AvatarFile/UploadBase64FileContent";
        ((BaseActivity) mContext).getRestClient().postSync(url, model);
    }

    public void uploadAvatar(AvatarModel model, final Callback callback) {
        // Uses a different endpoint from uploadAvatarSync.
        String url = AppUtils.getServerUrl(mContext) + "api/PortalUser/base64avatar";
        ((BaseActivity) mContext).getRestClient().post(url, model, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String s) {
                callback.onSuccess(s);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    /**
     * 保存建议
     */
    public void saveSuggestion(SuggestionModel model, final Callback callback) {
        String url = AppUtils.getServerUrl(mContext) + "api/Setting/save";
        ((BaseActivity) mContext).getRestClient().post(url, model, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String str) {
                callback.onSuccess(str);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }
        });
    }

    public AchievementModel AchievementInfo() throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/user/achievement";
        AchievementResponse response = ((BaseActivity) mContext).getRestClient().getObjectSync(url, AchievementResponse.class);
        // As in changePasswordSync, only error code 0 lets the data through.
        if (response.getErrorCode() != 0)
            throw new RuntimeException(response.getMessage());
        return response.getData();
    }

    /**
     * Inner, non-static class, so instances need an enclosing manager (manager.new Callback()
     * {...}). Every method is an empty default, so a subclass overrides only the ones it needs.
     */
    public class Callback {

        public void onSuccess(ProfileModel model) {
        }

        public void onSuccess(String value) {
        }

        public void onError(String value) {
        }
    }
}
