/*
 * Obtains access tokens from the server's /token endpoint and keeps the current user's tokens
 * fresh. refreshTokenLoop starts one background task on a single-thread executor. The task sleeps,
 * trades the stored refresh token for a new pair, saves both on CurrentUser, and repeats while the
 * running flag stays set. refreshTokenByPassword instead logs in again with the remembered user's
 * credentials. Both build a form-encoded body and go through getTokenCatchError, which turns any
 * failure into null.
 */
package cn.com.garrolix.xrm.util;

import android.net.Uri;
import android.util.Log;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.user.SystemUserModel;

import com.squareup.okhttp.Response;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 刷新token用
 *
 */
public class TokenRefreshUtil {

    private static final String TAG = "TokenRefreshUtil";
    /**
     * 1200 * 500 = 600,000 ms, so a refresh runs every ten minutes.
     */
    private static final long REFRESH_INTERVAL = 1200 * 500;
    private static ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * volatile, so the loop thread sees the value set by the calling thread.
     */
    private static volatile boolean isRunning = false;

    /**
     * 刷新token
     *
     * @param restClient
     * @param serverUrl
     */
    public static void refreshTokenLoop(final RestClient restClient, final String serverUrl) {
        Log.i(TAG, "call refresh method");
        // Later calls while the loop is running only log and return.
        if (!isRunning) {
            isRunning = true;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                        try {
                            // Sleeping first means the first refresh happens one full interval
                            // after the loop starts, not at once.
                            Thread.sleep(REFRESH_INTERVAL);
                            Log.i(TAG, "refresh token");
                            AccessTokenModel model = refreshTokenByRefreshToken(serverUrl, restClient);

                            // A null model, from a missing refresh token or any request failure,
                            // leaves the stored tokens untouched; the loop tries again after the
                            // next interval.
                            if (model != null) {
                                CurrentUser.getInstance().setToken(model.getAccessToken());
                                CurrentUser.getInstance().setRefreshToken(model.getRefreshToken());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 刷新token
     *
     * @param serverUrl
     * @param restClient
     * @return
     */
    private static AccessTokenModel refreshTokenByRefreshToken(String serverUrl, RestClient restClient) {
        AccessTokenModel accessTokenModel = null;
        if (CurrentUser.getInstance() != null) {
            String refreshToken = CurrentUser.getInstance().getRefreshToken();
            // Without a non-empty refresh token, no request is sent and null is returned.
            if (refreshToken != null && !"".equals(refreshToken)) {
                StringBuilder sb = new StringBuilder();
                sb.append("grant_type=refresh_token&refresh_token=");
                sb.append(CurrentUser.getInstance().getRefreshToken());
                String tokenData = sb.toString();
                accessTokenModel = getTokenCatchError(serverUrl, restClient, tokenData);
            }
        }
        return accessTokenModel;
    }


    /**
     * 通过密码刷新token
     *
     * @param serverUrl
     * @param restClient
     * @return
     */
    public static AccessTokenModel refreshTokenByPassword(String serverUrl, RestClient restClient) {
        AccessTokenModel accessTokenModel = null;
        SystemUserModel systemUserModel = SystemUserModel.getLastLoginSystemUser();
        // Re-login happens only for a remembered user whose log-off field is 0 and whose password
        // is saved; otherwise the method returns null.
        boolean canLogin = systemUserModel != null && systemUserModel.getLogOff() == 0 && systemUserModel.isRememberPassword();
        if (canLogin) {
            // Uri.encode percent-escapes the code and password, so characters such as & or =
            // cannot split the form body.
            String tokenData = String.format(Locale.ENGLISH, "grant_type=password&username=%s&password=%s",
                    Uri.encode(systemUserModel.getSystemUserCode()),
                    Uri.encode(systemUserModel.getPassword()));
            accessTokenModel = getTokenCatchError(serverUrl, restClient, tokenData);
        }
        return accessTokenModel;
    }

    /**
     * 获取token
     *
     * @param serverUrl
     * @param restClient
     * @param tokenData
     * @return
     */
    public static AccessTokenModel getTokenCatchError(String serverUrl, RestClient restClient, String tokenData) {
        try {
            return getToken(serverUrl, restClient, tokenData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取Access Token
     *
     * @param serverUrl
     * @param restClient
     * @param tokenData
     * @return
     * @throws Exception
     */
    public static AccessTokenModel getToken(String serverUrl, RestClient restClient, String tokenData) throws Exception {
        Response response = restClient.getResponseWithToken(serverUrl + "/token", tokenData, false);
        // The body is read once into content and used both for the error text and for the model.
        String content = response.body().string();
        JSONObject object = JsonUtils.parseObject(content);
        String errorMessage = "";
        if (object.has("error_description")) {
            errorMessage = object.getString("error_description");
        }
        // isSuccessful covers status codes 200 to 299. For any other status, the thrown message is
        // the server's error_description, or empty if the field is absent.
        if (response.isSuccessful()) {
            return JsonUtils.parseObject(content, AccessTokenModel.class);
        } else {
            throw new Exception(errorMessage);
        }
    }

}
