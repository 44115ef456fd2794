/*
 * Makes two blocking calls to the install-and-repair API through the RestClient of the activity
 * that is passed in, so the Context must be a BaseActivity. isDeviceFaceIdentity unwraps the
 * response container and throws the server's message when errorCode is non-zero.
 */
package cn.com.garrolix.xrm.client;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;

import java.io.IOException;

public class FaceIdentifyClient {
    public static IsFaceIdentityModel isDeviceFaceIdentity(Context context) throws IOException {
        String serverUrl = AppUtils.getServerUrl(context) + "api/InstallAndRepairs/isDeviceFaceIdentity";
        IsFaceIdentityContainerModel container = ((BaseActivity)context).getRestClient().getObjectSync(serverUrl, IsFaceIdentityContainerModel.class);
        if (container.getErrorCode() != 0) throw new RuntimeException(container.getMessage());
        return container.getData();
    }

    public static void modifyLoginWorkerAttendanceRecord(Context context, boolean isIdentitySucessful) throws IOException {
        // The boolean is joined in as the text "true" or "false"; the response body is read but
        // not checked.
        String serverUrl = AppUtils.getServerUrl(context) + "api/InstallAndRepairs/modifyLoginWorkerAttendanceRecord" + "?isIdentity=" + isIdentitySucessful;
        ((BaseActivity)context).getRestClient().getSync(serverUrl);
    }
}
