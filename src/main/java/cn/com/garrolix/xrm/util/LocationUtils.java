/*
 * Checks whether device location can be used and turns coordinates into a place name.
 * checkLocation asks LocationManager whether the GPS or network provider is enabled; if neither
 * is, it shows a dialog that opens the system location settings. isLocationEnabled reads the
 * secure settings instead. convertAddress uses Geocoder for a single reverse lookup. The instance
 * methods are reached through the shared instance from getInstance.
 */
package cn.com.garrolix.xrm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import cn.com.garrolix.corelib.utils.ToastUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    private static final String TAG = "LocationUtils";
    static LocationUtils locationUtils;
    private LocationManager locationManager;


    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("Tobin", "Provider now is enabled..");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("Tobin", "Provider now is disabled..");
        }
    };

    /**
     * Returns silently when either provider is on. A missing LocationManager or a
     * SecurityException from isProviderEnabled gets a toast, and the dialog is not shown in either
     * case.
     */
    public static void checkLocation(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            ToastUtils.shortToast(context, "手机定位服务故障，请换一部手机尝试");
            return;
        }
        boolean gps;
        boolean network;
        try {
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException exception) {
            ToastUtils.shortToast(context, "请在设置-应用-权限中开启位置信息与相机权限，允许APP使用定位");
            return;
        }
        if (gps || network) {
            return;
        }
        // setCancelable(false) stops back presses and outside taps from closing the dialog,
        // leaving the single settings button as its only action.
        new AlertDialog.Builder(context)
                .setTitle("定位失败")
                .setCancelable(false)
                .setMessage("手机定位服务未开启")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // FLAG_ACTIVITY_NEW_TASK keeps the settings launch valid even when context
                        // is not an Activity.
                        locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(locationIntent);
                    }
                })
                .show();
    }

    /**
     * From KitKat on, any LOCATION_MODE other than OFF counts as enabled, and a missing setting
     * counts as disabled. On older releases, a null or empty LOCATION_PROVIDERS_ALLOWED list means
     * disabled.
     */
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean locationMode;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
                return false;
            }
            return locationMode;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !(locationProviders == null || "".equals(locationProviders));
        }
    }

    /**
     * Checks required permissions set in AndroidManifest
     *
     * @param context
     * @param perm
     * @return permission is enabled or disabled
     */
    private boolean checkPermission(Context context, permission perm) {
        // Builds the permission name from the enum constant, so ACCESS_FINE_LOCATION becomes
        // "android.permission.ACCESS_FINE_LOCATION". That name is checked for the calling process
        // or this app.
        return context.checkCallingOrSelfPermission("android.permission." + perm.toString()) == PackageManager.PERMISSION_GRANTED;
    }

    //region Permission Checking methods
    private enum permission {
        ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION
    }

    //endregion
    public static LocationUtils getInstance() {
        // Creates the shared instance on the first call and returns the same instance afterwards.
        if (locationUtils == null) {
            locationUtils = new LocationUtils();
        }
        return locationUtils;
    }

    /**
     * 根据经纬度转换地址
     *
     * @param context
     * @param latitude  纬度
     * @param longitude 经度
     * @return
     */
    public String convertAddress(Context context, double latitude, double longitude) {

        // Geocoder names places in the device's default locale.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        StringBuilder builder = new StringBuilder();

        try {
            // maxResults is 1, so only the first match is used.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // Produces "country, admin area, locality": country X, area Y and city Z give "X,
                // Y, Z". StringBuilder appends a null part as the text "null".
                builder.append(address.getCountryName()).append(", ").append(address.getAdminArea()).append(", ").append(address.getLocality());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns "" when there is no match or the lookup throws IOException.
        return builder.toString();
    }
}
