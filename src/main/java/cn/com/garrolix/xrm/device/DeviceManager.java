/*
 * Device-binding helper with one instance per Context, cached in ContextInstances. Each request
 * casts the stored context to BaseActivity to get its RestClient, so the context passed to
 * getInstance must be a BaseActivity. check asks the server whether a user and device pair is
 * accepted, and bindSync posts the binding form.
 */
package cn.com.garrolix.xrm.device;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.rest.ApiNotFoundException;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.rest.RestResponseContainer;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.ContextInstances;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

public class DeviceManager {

    private Context mContext;

    private static final ContextInstances<DeviceManager> sDeviceManagers = new ContextInstances<DeviceManager>();

    private DeviceManager(Context context)
    {
        mContext = context;
    }

    /**
     * 获取DeviceManager实例
     * @param context 上下文
     * @return DeviceManage
     */
    public static synchronized DeviceManager getInstance(Context context)
    {
        if (context == null)
            return null;
        DeviceManager manager = sDeviceManagers.get(context);
        return manager != null ? manager : sDeviceManagers.put(context, new DeviceManager(context));
    }

    public boolean check(String userCode, String deviceCode) throws IOException {
        // userCode is URL-encoded as UTF-8, but deviceCode is appended unchanged, so it has to be
        // URL-safe already.
        String url = AppUtils.getServerUrl(mContext) + "api/device/check?userCode="+ URLEncoder.encode(userCode,"UTF-8") + "&deviceCode=" + deviceCode;
        RestClient restClient =( (BaseActivity)mContext).getRestClient();
        try {
            // Only a body reading "true" in any letter case gives true; every other body gives
            // false.
            return restClient.getSync(url).toLowerCase().equals("true");
        }
        catch (ApiNotFoundException e)
        {
            // 服务端没有该接口时直接返回true
            return true;
        }
    }

    /**
     * 绑定设备到账号，服务端返回错误时抛出带服务端消息的异常
     */
    public void bindSync(String userCode, String password, String phoneNumber, String applyReason, String deviceCode) throws IOException {
        // The map keys are the form field names sent to the server, and the response is only
        // checked for a non-zero errorCode.
        String url = AppUtils.getServerUrl(mContext) + "api/device/bind";
        HashMap<String, String> body = new HashMap<String, String>();
        body.put("UserCode", userCode);
        body.put("Password", password);
        body.put("PhoneNumber", phoneNumber);
        body.put("ApplyReason", applyReason);
        body.put("DeviceCode", deviceCode);
        RestResponseContainer<?> response = ((BaseActivity)mContext).getRestClient().postSync(url, body, RestResponseContainer.class);
        if (response.getErrorCode() != 0)
            throw new RuntimeException(response.getMessage());
    }
}
