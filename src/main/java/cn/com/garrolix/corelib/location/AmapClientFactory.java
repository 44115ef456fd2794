/*
 * Builds AMap location clients whose listener is wrapped so that each fix passes through
 * auto-close, reverse geocoding and caching before reaching the caller's listener. newClient
 * records privacy consent, creates a CachedLocationClient, stores it in a static field and leaves
 * it stopped. After setLocationListener, a fix flows AutoCloseListener to
 * ReGeoAMapLocationListener to CachedLocationListener to the caller. The last successful fix is
 * kept in a static cache shared by all clients for five minutes, and startLocation serves it
 * directly instead of locating again. A foreground notification with its own channel can also be
 * built for background location.
 */
package cn.com.garrolix.corelib.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.com.garrolix.corelib.rest.RestClient;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;

import org.json.JSONObject;

public class AmapClientFactory {
    private final static AmapClientFactory instance = new AmapClientFactory();
    /**
     * Holds the client made by the latest newClient call; each call replaces it.
     */
    private static volatile AMapLocationClient locationClient;
    /** 后台定位通知id **/
    private final static int NOTIFICATION_LOCATION_ID = 1011;
    /**
     * AMap error code of a successful fix; the listeners compare getErrorCode() against it to
     * decide whether to cache, geocode or shut down.
     */
    public final static int GET_LOCATION_SUCCESS = 0;
    private static final String TAG = "location";
    private static final Logger LOGGER = LoggerFactory.getLogger(AmapClientFactory.class);
    /**
     * Set once the channel exists so later calls on API 26+ reuse it instead of creating it again;
     * the flag lives for the process.
     */
    private static boolean isCreateChannel = false;
    private static String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";

    public static AmapClientFactory getInstance() {
        return instance;
    }


    private static Notification buildNotification(Context context) {
        Notification.Builder builder = null;
        Notification notification = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android O上对Notification进行了修改，如果设置的targetSDKVersion>=26建议使用此种方式创建通知栏
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The package name is the channel id, so every call targets the same channel.
            String channelId = context.getPackageName();
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//是否开启指示灯
                notificationChannel.setLightColor(Color.BLUE); //指示灯颜色
                notificationChannel.setShowBadge(true); //是否在桌面图标上显示角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }

            builder = new Notification.Builder(context,channelId);

        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle("奥云服").setContentText("正在后台运行").setWhen(System.currentTimeMillis());

        // Notification.Builder.build() exists from API 16; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            return builder.getNotification();
        }
        return notification;
    }

    /**
     * Consent flags are recorded before the client is constructed, and stopLocation returns the
     * client idle; the caller should call setLocationListener before startLocation, because the
     * cached path in startLocation calls the stored listener.
     */
    public static AMapLocationClient newClient(Context context, RestClient client) throws Exception {
        AMapLocationClient.updatePrivacyAgree(context, true);
        AMapLocationClient.updatePrivacyShow(context,true,true);
        locationClient = new CachedLocationClient(context,client);
        locationClient.setLocationOption(getDefaultOption());
        locationClient.stopLocation();
        return locationClient;
    }

    private static AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Only the purpose is set; every other option keeps the SDK default.
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        return option;
    }

    /**
     * 帮助类
     */
    public static class AmapJSONUtil {
        /**
         * Starts from the SDK's own JSON form and adds coordinates and address fields; if a put
         * throws, the object is returned with the fields added so far.
         */
        public static JSONObject toJson(AMapLocation location) {
            JSONObject json = location.toJson(1);
            try {
                json.put("longitude",location.getLongitude());
                json.put("latitude",location.getLatitude());
                json.put("cityCode",location.getCityCode());
                json.put("adCode",location.getAdCode());
                json.put("poiName",location.getPoiName());
                json.put("streetNum",location.getStreetNum());
                json.put("aoiName",location.getAoiName());
            } catch(Throwable e) {
                return json;
            }
            return json;
        }


    }
    /**
     * 监听自动关闭
     * 在定位成功之后，取消定位
     */
    public static class AutoCloseListener implements AMapLocationListener {
        private AMapLocationListener listener;
        private AMapLocationClient locationClient;
        public AutoCloseListener(AMapLocationListener listener, AMapLocationClient locationClient) {
            this.listener = listener;
            this.locationClient = locationClient;
        }

        @Override
        public void onLocationChanged(AMapLocation location) {
            try {
                LOGGER.info(TAG,"amp raw:"+AmapJSONUtil.toJson(location).toString());
                Log.d("AMAP","AutoClose :"+location.getErrorCode());
                // The wrapped listener runs first, so the caller sees the fix before the client is
                // shut down.
                listener.onLocationChanged(location);

                // Only a successful fix stops and destroys the client, so one good fix ends
                // locating, while failed fixes leave it running for further callbacks. Exceptions
                // from the listener chain are caught and logged here.
                if(location.getErrorCode()==GET_LOCATION_SUCCESS) {
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                }
            } catch (Exception e){
                LOGGER.error(TAG,"AutoCloseListener parse error:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 对原始定位监听结果进行缓存
     */
    public static class CachedLocationListener implements  AMapLocationListener {
        private AMapLocationListener listener;

        public CachedLocationListener( AMapLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(AMapLocation location) {
            Log.d("AMAP","chaced location");
            // Only successful fixes are cached, but every fix, failed or not, is forwarded.
            if(location.getErrorCode() == GET_LOCATION_SUCCESS) {
                CachedLocationClient.setCachedLocation(location);
            }
            listener.onLocationChanged(location);
        }
    }

    /**
     * 使用缓存
     */
    public static class CachedLocationClient extends AMapLocationClient {
        /**
         * Keeps the caller's unwrapped listener; the cached path in startLocation calls it
         * directly.
         */
        private AMapLocationListener aMapLocationListener;
        private RestClient client;
        public CachedLocationClient(Context context,RestClient client) throws Exception {
            super(context);
            this.client = client;

        }

        /**
         * Static, so the cache is shared across all client instances. mLastTime comes from
         * elapsedRealtime, which keeps counting through sleep and ignores wall-clock changes.
         */
        static AMapLocation cachedLocation;
        private static long mLastTime ;
        /**
         * 5 * 60 * 1000 = 300000 ms, five minutes.
         */
        private static final long LOCATION_TTL = 5*60*1000;

        static void setCachedLocation(AMapLocation location){
            mLastTime = SystemClock.elapsedRealtime();
            cachedLocation = location;
        }

        /**
         * 包装监听：自动关闭、逆地理、缓存
         * @param aMapLocationListener
         */
        @Override
        public void setLocationListener(AMapLocationListener aMapLocationListener) {
            // Wrapping from the inside out gives the order AutoClose, then ReGeo, then Cache, then
            // the caller, so the reverse-geocoded address is already on the location when it is
            // cached.
            this.aMapLocationListener = aMapLocationListener;
            // 缓存定位结果
            aMapLocationListener = new CachedLocationListener(aMapLocationListener);

            // 结果监听，获取逆定位结果
            aMapLocationListener = new ReGeoAMapLocationListener(aMapLocationListener, client);
            super.setLocationListener(new AutoCloseListener(aMapLocationListener,this));
        }

        /**
         * 判断缓存，重新启动定位
         */
        @Override
        public void startLocation() {
            // Example: a fix cached at elapsed 1,000,000 ms is served at 1,200,000 (gap 200,000 <
            // 300,000), but at 1,300,000 the gap equals the TTL and a fresh fix is requested. A
            // served cached fix skips the wrapper chain, so the client is neither stopped nor
            // destroyed and the cache time is not refreshed.
            if(cachedLocation == null || (SystemClock.elapsedRealtime() - mLastTime) >= LOCATION_TTL) {
                LOGGER.info(TAG,"amp startLocation");
                super.startLocation();
            } else {
                try {
                    LOGGER.info(TAG, "cachedlocation " + AmapJSONUtil.toJson(cachedLocation));
                } catch (Exception e){
                    LOGGER.error(TAG,"parse cachedlocation error:"+e.getMessage());
                }
                aMapLocationListener.onLocationChanged(cachedLocation);
            }
        }
    }
}
