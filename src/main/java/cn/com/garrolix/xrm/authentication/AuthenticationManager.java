/*
 * Logs in and out against the server whose base URL AppUtils.getServerUrl returns. One manager is
 * kept per Context in a ContextInstances cache. Both calls cast the stored Context to BaseActivity
 * to reach its REST client, so getInstance must be given a BaseActivity. Both calls block the
 * calling thread. authSync posts a password grant to /token and turns a failure's
 * error_description into a specific exception. logout calls the logout API and throws an
 * IOException when the response's ErrorCode is -1.
 */
package cn.com.garrolix.xrm.authentication;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.exception.LoginAlreadyException;
import cn.com.garrolix.corelib.exception.LogoutException;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ContextInstances;
import cn.com.garrolix.corelib.utils.JsonUtils;

import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 认证管理
 */
public class AuthenticationManager {

    /**
     * There is one manager per Context, kept only while the Context and the manager are in use.
     */
    private static final ContextInstances<AuthenticationManager> sAuthenticationManagers = new ContextInstances<AuthenticationManager>();

    /**
     * This is the Context the manager was created with; it is cast to BaseActivity in both network
     * calls.
     */
    private Context mContext;

    private AuthenticationManager(Context context) {
        super();
        mContext = context;
    }

    public static synchronized AuthenticationManager getInstance(Context context) {
        // A null context yields null instead of a manager, so callers must check the result.
        if (context == null) {
            return null;
        }

        AuthenticationManager manager = sAuthenticationManagers.get(context);
        // On a cache miss, a new manager is stored and the value returned by put is handed back.
        return manager != null ? manager : sAuthenticationManagers.put(context, new AuthenticationManager(context));
    }

    /**
     * 调用同步接口登录并认证
     */
    public AccessTokenModel authSync(String userName, String password) throws IOException, LoginAlreadyException, LogoutException {
        String serverUrl = AppUtils.getServerUrl(mContext);
        String authUrl = serverUrl + "/token";
        // This is a form-encoded password grant, with user name and password URL-encoded.
        String body = "grant_type=password&username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

        Response response = ((BaseActivity) mContext).getRestClient().getResponseWithToken(authUrl, body, false);
        // The body is read once into a string, which serves both the error parsing and the success
        // model.
        String strResponse = response.body().string();

        String errMsg = "";
        // If the body is not JSON or has no error_description, errMsg stays empty.
        try {
            JSONObject res = JsonUtils.parseObject(strResponse);
            if (res.has("error_description")) {
                errMsg = res.getString("error_description");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //如果不成功，则抛出异常
        if (!response.isSuccessful()) {
            try {
                // For example, "loginAlready:42" splits into ["loginAlready","42"] and throws
                // LoginAlreadyException(42). A non-numeric id raises NumberFormatException, which
                // is caught, and the method falls through to the RuntimeException below.
                if (errMsg.contains("loginAlready")) {
                    String [] msgArr = errMsg.split(":");
                    if (msgArr.length>1) {
                        int alreadyId = Integer.parseInt(msgArr[1]);
                        throw new LoginAlreadyException(alreadyId);
                    }
                }
                // Only the text between the first and second colon becomes the LogoutException
                // message.
                if(errMsg.contains("OTHER_LOGIN")) {
                    String [] msgArr = errMsg.split(":");
                    if (msgArr.length>1) {
                        throw new LogoutException(msgArr[1]);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Any other failure, including one with an empty errMsg, ends here with errMsg as the
            // message.
            throw new RuntimeException(errMsg);
        }
       // Reached only on a successful response, whose body is parsed into the token model.
       return JsonUtils.parseObject(strResponse, AccessTokenModel.class);
    }

    public void logout() throws IOException {
        String serverUrl = AppUtils.getServerUrl(mContext);
        String url = serverUrl + "api/user/logout";
        String response = ((BaseActivity)mContext).getRestClient().getSync(url);
        // errorCode starts at 0, so an unparseable response or a missing ErrorCode counts as
        // success; only -1 throws.
        int errorCode = 0;
        String msg = "";
        try {
            JSONObject data = JsonUtils.parseObject(response);
            errorCode = data.getInt("ErrorCode");
            msg = data.getString("Message");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (errorCode == -1) {
            throw new IOException(msg);
        }
    }
}
