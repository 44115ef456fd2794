/*
 * Wraps another location listener and, for a successful fix only, calls the AMap reverse-geocode
 * web API synchronously through RestClient, writing the formatted address, township and first POI
 * name into the fix before forwarding it. Failed fixes, and fixes whose lookup fails or returns an
 * unusable reply, are forwarded unchanged.
 */
package cn.com.garrolix.corelib.location;

import android.os.Bundle;
import android.util.Log;

import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.JsonUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过高德进行逆地址定位
 */
public class ReGeoAMapLocationListener implements AMapLocationListener {

    /**
     * Key under which the township is stored in the location's extras bundle.
     */
    public static final String TOWN_SHIP = "town";
    private AMapLocationListener listener;
    private RestClient client;
    private static final Logger LOGGER = LoggerFactory.getLogger(ReGeoAMapLocationListener.class);
    public ReGeoAMapLocationListener(AMapLocationListener listener, RestClient client) {
        this.listener = listener;
        this.client = client;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        Log.d("AMAP","regeo location");
        // The HTTP lookup runs on the thread delivering the callback, so forwarding waits for the
        // reply.
        listener.onLocationChanged(addAddress(location));
    }

    private AMapLocation addAddress(AMapLocation location) {
        if(location.getErrorCode() == AmapClientFactory.GET_LOCATION_SUCCESS) {
            try {
                StringBuilder uri = new StringBuilder();
                // Longitude comes before latitude, joined by a comma, and extensions=all makes the
                // reply carry the pois list read below.
                uri.append("https://restapi.amap.com/v3/geocode/regeo").append("?key=").append("YOUR_AMAP_API_KEY")
                        .append("&extensions=all").append("&location=")
                        .append(location.getLongitude()).append(",")
                        .append(location.getLatitude());
                JSONObject result = JsonUtils.parseObject(client.getSync(uri.toString(), false));
                // Only a reply with status "1" and a regeocode object is used; any other reply
                // leaves the fix unchanged.
                if(result != null && result.getString("status").equals("1")
                        && result.getJSONObject("regeocode") != null) {
                    JSONObject regeocodes = result.getJSONObject("regeocode");
                    String address = regeocodes.getString("formatted_address");
                    // An empty or missing formatted address keeps the address the fix already had.
                    if(address != null && !"".equals(address)){
                        location.setAddress(address);
                    }
                    if(regeocodes.getJSONObject("addressComponent") != null) {
                        Bundle extras = new Bundle();
                        extras.putString(TOWN_SHIP,regeocodes.getJSONObject("addressComponent").getString("township"));
                        // setExtras replaces any existing extras with a bundle holding only the
                        // township.
                        location.setExtras(extras);
                    }
                    if(regeocodes.getJSONArray("pois") != null) {
                        JSONArray pois = regeocodes.getJSONArray("pois");
                        // Only the first POI, when one exists, supplies the name.
                        if(pois.length()>0) {
                            JSONObject poi = pois.getJSONObject(0);
                            if(poi != null) {
                                location.setPoiName(poi.getString("name"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, from the network call or JSON access, is logged, and the fix keeps
                // whatever fields were set before the error.
                e.printStackTrace();
                LOGGER.error("location","regeo error:"+e.getMessage());
            }
        }
        return location;
    }
}
