/*
 * Base activity that registers itself with CorelibApplication when created and unregisters when
 * destroyed, so the application can finish every screen at once. It copies the current user's id,
 * names and tokens into the saved-instance Bundle and writes them back on restore. Subclasses
 * supply a layout id and view setup, which setContentView() runs in that order. It also builds a
 * RestClient on first use that carries the current token, and turns exceptions and denied
 * permissions into toasts.
 */
package cn.com.garrolix.corelib.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * Activity基类，实现了当前用户信息的保存和恢复功能
 * 
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Bundle keys used by both save and restore, so the two methods must keep using the same keys.
     */
    public static final String NICK_NAME = "nickName";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String TOKEN = "token";

    protected CorelibApplication mApplication;
    
    private RestClient mRestClient;
    
    /** 两次点击返回按钮的间隔时间 */
    private static final int BACK_PRESSED_INTERVAL = 2000;
    /** 当前点击返回的时间  */
    private long currentBackPressedTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the app's Application class is
        // CorelibApplication or a subclass of it.
        mApplication = (CorelibApplication) getApplication();
        mApplication.addActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CurrentUser currentUser = CurrentUser.getInstance();
        // Values are stored as they are, nulls included, so a restore gives back the same nulls.
        outState.putString(ID, currentUser.getId());
        outState.putString(NAME, currentUser.getName());
        outState.putString(NICK_NAME, currentUser.getNickName());
        outState.putString(REFRESH_TOKEN, currentUser.getRefreshToken());
        outState.putString(TOKEN, currentUser.getToken());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CurrentUser currentUser = CurrentUser.getInstance();
        
        currentUser.setId(savedInstanceState.getString(ID));
        currentUser.setName(savedInstanceState.getString(NAME));
        currentUser.setNickName(savedInstanceState.getString(NICK_NAME));
        currentUser.setRefreshToken(savedInstanceState.getString(REFRESH_TOKEN));
        currentUser.setToken(savedInstanceState.getString(TOKEN));
        // Logs only whether a token was present, never the token value.
        Log.i("onRestoreInstanceState", "token restored: " + (savedInstanceState.get(TOKEN) != null));
    }

    /**
     * 设置布局，改子类对应的布局
     * */
    protected abstract int getLayoutResId();

    /**
     * 初始化视图
     * */
    protected abstract void initViews();

    /**
     * 设置Activity的ContentView
     */
    public void setContentView() {
        // The layout is inflated before initViews() runs, so subclasses can look up their views
        // there.
        super.setContentView(getLayoutResId());
        initViews();
    }

    /**
     * Description 获取Rest Client
     * @return RestClient
     */
    public RestClient getRestClient() {
        // Built on the first call and then reused; logout() clears it, so the next call builds a
        // fresh client.
        if (mRestClient == null) {
            mRestClient = new RestClient(this);
        }
        // The token is copied on every call, so a token set after the client was built still
        // reaches it; a null or empty token leaves the client's earlier token in place.
        if(!StringUtils.isNullOrEmpty(
                CurrentUser.getInstance().getToken())){
            
            mRestClient.setToken(CurrentUser.getInstance().getToken());
        }
        return mRestClient;
    }

    /**
     * 
     * Description (再按一次后退键退出程序)
     */
    protected void onBackDoublePressed() {
        // With a 2000 ms interval: a press at t=10000 is more than 2000 ms after 0, so it records
        // the time and shows a toast; a second press at t=11500 (1500 ms later) exits. A gap of
        // exactly 2000 ms also exits.
        if ((System.currentTimeMillis() - currentBackPressedTime) > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, "再按一次返回键退出程序");
        } else {
            mApplication.exit();
        }
    }

    /**
     * 退出登录
     */
    protected void logout() {
        // The cached client is dropped before the user is logged out, so later calls do not reuse
        // a client set up with the old token.
        mRestClient = null;
        CurrentUser.getInstance().logout();
        CorelibApplication app = (CorelibApplication) getApplication();
        // This activity registered itself in onCreate, so it is finished too.
        app.finishAllActivity();
    }
    
    /**
     * 返回上一个页面
     * @param view
     */
    public void goBack(View view){
        this.finish();
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the application's list from holding destroyed activities.
        mApplication.removeActivity(this);
    }
    
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }



    /**
     * 提示用户所需权限未给的话
     * 
     * @param permissions
     * @param grantResults
     */
    protected void toastPermission(String [] permissions,int [] grantResults){
        // Handles only camera, fine-location and external-storage permissions. A permission with
        // no matching entry in grantResults counts as denied. For example, [CAMERA,
        // ACCESS_FINE_LOCATION] with results [GRANTED] shows only the location toast.
        for(int i = 0;i<permissions.length;i++){
            String persission = permissions[i];
            if (persission.equals(Manifest.permission.CAMERA)) {
                if (!(grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    ToastUtils.longToast(this, getResources().getString(R.string.camera_privilege));
                }
            }

            if (persission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!(grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    ToastUtils.longToast(this, getResources().getString(R.string.location_privilege));
                }
            }
            
            if (persission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!(grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    ToastUtils.longToast(this, getResources().getString(R.string.storage_privilege));
                }
            }
        }
    }

    /**
     * 处理异常
     * @param e
     */
    public void processException(Throwable e) {
        // Null is ignored. Timeout and unknown-host exceptions show the generic network message
        // without checking the message text.
        if (e == null) {
            return;
        } else if (e instanceof TimeoutException) {
            ToastUtils.shortToast(this, "网络异常,请检查网络后重试");
        } else if (e instanceof UnknownHostException) {
            ToastUtils.shortToast(this, "网络异常,请检查网络后重试");
        } else {
            // If there is no message, the full stack trace text is used instead, and the substring
            // checks below run against that text.
            String message = StringUtils.isNullOrEmpty(e.getMessage()) ? getErrorInfo(e) : e.getMessage();
            if (!StringUtils.isNullOrEmpty(message)) {
                // This case needs an exact match; the checks below only look for a substring.
                if (message.equals("No Response from Server")) {
                    ToastUtils.shortToast(this, "网络异常,请检查网络后重试");
                } else if (message.contains("client failed to send a complete request")) {
                    // 不提示
                } else if (message.contains("Network is unreachable")) {
                    ToastUtils.shortToast(this, "网络异常,请检查网络后重试");
                } else if (message.contains("No address associated with hostname")) {
                    ToastUtils.shortToast(this, "网络异常,请检查网络后重试");
                } else if (message.contains("unexpected end of stream on Connection")) {
                    // Only this case adds the raw message to the toast and also calls
                    // RestClient.freshClient().
                    ToastUtils.shortToast(this, "网络异常请重试,异常信息:" + message);
                    RestClient.freshClient();
                } else if (message.contains("unknown host")) {
                    ToastUtils.shortToast(this, "网络异常,请检查网络后重试。");
                } else if (message.contains("Unable to resolve host")) {
                    ToastUtils.shortToast(this, "网络异常,请检查网络后重试。");
                } else {
                    // Any other text is shown as it is, which can be a whole stack trace taken
                    // from getErrorInfo.
                    ToastUtils.shortToast(this, message);
                }
            }
        }

    }

    /**
     * Prints the stack trace into an in-memory writer. Closing the PrintWriter flushes it before
     * the text is read.
     */
    private String getErrorInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }
}
