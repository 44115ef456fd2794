/*
 * Keeps one LocationManager per Context in a static map and builds the realtime-location endpoints
 * by appending api/location paths to the stored server address. Reading the configuration borrows
 * the RestClient of the hosting BaseActivity, so the Context given to getInstance must be a
 * BaseActivity for that call. Uploading builds a new RestClient with the current user's token.
 * Both calls use the client's synchronous methods and pass IOException on to the caller.
 */
package cn.com.garrolix.xrm.location;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

import java.io.IOException;
import java.util.HashMap;

public class LocationManager {
    /**
     * Entries are only ever added, so every Context passed to getInstance stays referenced by this
     * map.
     */
    private static final HashMap<Context, LocationManager> sLocationManagers
            = new HashMap<Context, LocationManager>();
    private Context mContext;

    private LocationManager(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized, so two threads cannot each create a manager for the same Context; a null
     * Context returns null without creating anything.
     */
    public static synchronized LocationManager getInstance(Context context) {
        if (context == null)
            return null;

        if (sLocationManagers.get(context) == null) {
            sLocationManagers.put(context, new LocationManager(context));
        }

        return sLocationManagers.get(context);
    }

    public RealtimeLocationConfigModel getRealtimeLocationConfig() throws IOException {
        String reqPath = AppUtils.getServerUrl(mContext) + "api/location/GetRealtimeLocationConfig";

        // Throws ClassCastException when the manager was created with a Context that is not a
        // BaseActivity, such as the application context.
        BaseActivity baseActivity = (BaseActivity) mContext;
        RestClient client = baseActivity.getRestClient();

         return client.getObjectSync(reqPath, RealtimeLocationConfigModel.class);
    }

    public void uploadRealtimeLocation(RealtimeLocationModel realtimeLoc) throws IOException {
        String reqPath = AppUtils.getServerUrl(mContext) + "api/location/ProcessRealtimeLocation";

        // The token is read from CurrentUser each time an upload runs, so a newly logged-in user's
        // token is used.
        RestClient client = new RestClient(mContext, CurrentUser.getInstance().getToken());
        client.postSync(reqPath, realtimeLoc);
    }

}
