/*
 * Gets the server URL for the given context, normalizes it to end with a slash and creates a
 * RestClient.
 */
package cn.com.garrolix.corelib.ocr;

import android.content.Context;

import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

public class OcrManager {
    public VCard identifyVCard(Context context, String path) {
        String serverUrl = AppUtils.getServerUrl(context);
        // Example: host/api becomes host/api/, so paths appended later need no leading separator.
        if(!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }
        RestClient client = new RestClient(context);
        return null;
    }
}
