/*
 * Reports a login attempt and device details to a server. saveLoginInfo collects user, build and
 * timestamp fields plus a DeviceInfo into an ordered map. It posts the map as JSON to host +
 * "api/mobile_device/point/login" on OkHttp's asynchronous queue and logs the outcome without
 * telling the caller. DeviceInfo gathers the class names on the current call stack and the .so and
 * .jar paths mapped into this process. It is built once per process and cached.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.com.garrolix.corelib.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MonitorUtil {

  private static String TAG = "monitor";
  /**
   * One OkHttpClient, built lazily under the class lock in getClient, is shared by all posts.
   */
  private static volatile OkHttpClient client;

  /**
   * 用户登录上传
   * @param c
   * @param host
   * @param code
   * @param name
   * @param nickName
   * @param success
   * @param device
   */
  public static void saveLoginInfo(Context c, String host,String code, String name, String nickName, Boolean success, DeviceInfo device) {
    // Catches every exception, so a reporting failure does not propagate into the caller's login
    // flow.
    try {
      saveLoginInfoInternal(c,host,code,name,nickName,success,device);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private static void saveLoginInfoInternal(Context c, String host,String code, String name, String nickName, Boolean success, DeviceInfo device) throws IOException {
    // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are put;
    // 16 is only the initial capacity.
    Map<String, Object> params = new LinkedHashMap<>(16);
    params.put("name", name);
    params.put("userid", code);
    params.put("nickName", nickName);
    params.put("brand", Build.BRAND);
    params.put("model", Build.MODEL);
    params.put("version_sdk_int", "" + Build.VERSION.SDK_INT);
    params.put("version", "2.0.292.231221");
    // Formats local time as year-month-day, hours, minutes, seconds and milliseconds.
    params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.ENGLISH).format(new Date()));
    // Sends success as text: "true", "false", or "null" when the Boolean is null.
    params.put("success", "" + success);
    params.put("server", host);
    params.put("device", device);
    params.put("deviceId", DeviceUtils.getDeviceId(c));

    postLoginInfo(host, params);
  }

  /**
   * host is joined to the path without a separator, so it needs a trailing slash for the URL to
   * come out right.
   */
  private static void postLoginInfo(String host,Map<String, Object> params) throws IOException {
    RequestBody body = RequestBody.create(MediaType.parse("application/json"), JsonUtils.toJSONString(params));
    Request request = new Request.Builder()
        .url(host + "api/mobile_device/point/login")
        .method("POST", body)
        .addHeader("Content-Type", "application/json")
        .build();
    Call call = getClient().newCall(request);
    // enqueue returns at once and the callbacks run later on OkHttp's threads. onResponse closes
    // the response because the body is never read.
    call.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        Log.e(TAG, e.getMessage());
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        Log.i(TAG, response.message());
        response.close();
      }
    });
  }

  private static OkHttpClient getClient() {
    if (client == null) {
      synchronized (MonitorUtil.class) {
        if (client == null) {
          client = new OkHttpClient().newBuilder().build();
        }
      }
    }
    return client;
  }

  public static class DeviceInfo {

    private String[] packagenames;
    private String[] applications;
    private String[] libraries;
    private Map<String, Object> data;
    /**
     * Cached per process and filled by getInstance with double-checked locking on
     * DeviceInfo.class.
     */
    private static volatile DeviceInfo deviceInfo;


    public DeviceInfo() {
      packagenames=new String[0];
      applications=new String[0];
      libraries=new String[0];
      data=new LinkedHashMap<>();
    }

    public static DeviceInfo getInstance(Context ctx) {
      if (deviceInfo == null) {
        synchronized (DeviceInfo.class) {
          if (deviceInfo == null) {
            deviceInfo = newInstance(ctx);
          }
        }
      }
      return deviceInfo;
    }

    private static DeviceInfo newInstance(Context ctx) {
      // Published only once filled, so the unlocked check in getInstance never sees a partial one.
      DeviceInfo info = new DeviceInfo();
      info.setApplications(findApplications(ctx));
      info.setLibraries(findLibraies());
      info.setPackagenames(findPackagenames());
      info.data = findData(ctx);
      deviceInfo = info;
      return info;
    }

    private static String[] findPackagenames() {
      // The Exception is never thrown; it exists only to capture the current call stack. The array
      // holds one class name per frame, innermost first, and keeps duplicates when a class appears
      // in several frames.
      Exception ex = new Exception("findhook");
      int ch = 0;
      String[] packages = new String[ex.getStackTrace().length];
      for (StackTraceElement tracerElement : ex.getStackTrace()) {
        packages[ch] = tracerElement.getClassName();
        ch++;
      }
      return packages;
    }

    private static String[] findApplications(Context ctx) {
      return new String[0];
    }

    private static String[] findLibraies() {
      Set<String> memoryLibraries = new HashSet<>();
      BufferedReader br = null;
      try {
        // /proc/<pid>/maps lists each memory mapping of this process on its own line, with the
        // mapped file path as the last column.
        final String fname = "/proc/" + android.os.Process.myPid() + "/maps";
        br = new BufferedReader(new FileReader(fname));
        String line;
        while ((line = br.readLine()) != null) {
          // split out the ending column of the line
          if (!line.endsWith(".so") && !line.endsWith(".jar")) {
            continue;
          }
          // Takes the text after the last space as the path, so a line ending in "
          // /system/lib64/libc.so" yields "/system/lib64/libc.so". The HashSet merges the many
          // mappings of one file, and the resulting order is unspecified.
          int n = line.lastIndexOf(" ");
          memoryLibraries.add(line.substring(n + 1));
        }
        br.close();
        return memoryLibraries.toArray(new String[memoryLibraries.size()]);
      } catch (IOException ioe) {
        // An unreadable maps file gives an empty array instead of an error.
        return new String[0];
      } finally {
        if (br != null) {
          try {
            br.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    private static Map<String, Object> findData(Context c) {
      return new LinkedHashMap<>();
    }

    public String[] getPackagenames() {
      return packagenames;
    }

    public void setPackagenames(String[] packagenames) {
      this.packagenames = packagenames;
    }

    public String[] getApplications() {
      return applications;
    }

    public void setApplications(String[] applications) {
      this.applications = applications;
    }

    public String[] getLibraries() {
      return libraries;
    }

    public void setLibraries(String[] libraries) {
      this.libraries = libraries;
    }

    public Map<String, Object> getData() {
      return data;
    }

    public void setData(Map<String, Object> data) {
      this.data = data;
    }
  }

}
