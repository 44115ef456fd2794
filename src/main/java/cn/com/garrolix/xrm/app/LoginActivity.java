/*
 * Runs the app's login screen. On start it makes sure a server URL is set, checks for static HTML
 * resource updates and app updates, and then auto-logs-in the last user whose password was
 * remembered. A manual login goes through onClick, which requires privacy consent and re-runs the
 * resource check if the last one failed. Both paths end in login(name, version, password). It
 * authenticates off the main thread with a "name#version#deviceId" code, saves the user and
 * account cache, fills CurrentUser, starts token refresh and MQTT, and opens MainActivity. The
 * resourceUpdatedFailed flag and the single WaitingDialog tie the update check to the login flow.
 */
package cn.com.garrolix.xrm.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.exception.LoginAlreadyException;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.DialogFactory;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.corelib.ocr.VCard;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.cache.AccountCache;
import cn.com.garrolix.xrm.cache.AccountCacheManager;
import cn.com.garrolix.xrm.face.FaceIdUtil;
import cn.com.garrolix.xrm.guide.GuideServerUrlActivity;
import cn.com.garrolix.xrm.setting.ChangeServerUrlActivity;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.DeviceUtils;
import cn.com.garrolix.xrm.util.IMQTTListener;
import cn.com.garrolix.xrm.util.LogUtil;
import cn.com.garrolix.xrm.util.MQTTUtil;
import cn.com.garrolix.xrm.util.MonitorUtil;
import cn.com.garrolix.xrm.util.NotificationUtil;
import cn.com.garrolix.xrm.util.PermissionUtil;
import cn.com.garrolix.xrm.util.PreferenceUtils;
import cn.com.garrolix.xrm.util.PrivacyUtil;
import cn.com.garrolix.xrm.util.TokenRefreshUtil;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.version.VersionDialog;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;

import com.aux_home.appcss.experimental.util.LogManager;
import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;

/**
 * Acts as the click listener only for the login button; every other view gets its own anonymous
 * listener in initViews.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The default login version. It is used to be compatible with previous versions.
     */
    public static final int DEFAULT_LOGIN_VERSION = 0;
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginActivity.class);
    /**
     * Matched in onRequestPermissionsResult; only the external storage request in
     * requestPermissionM uses it.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * 用户名
     */
    private AutoCompleteTextView edtUserName;
    /**
     * Created in initViews from a copy of cacheNames, which is still empty then, and refilled once
     * the background account cache load in onCreate completes.
     */
    private ArrayAdapter<String> adapter;
    private ImageView imgArrow;

    /**
     * 密码
     */
    private EditText edtPassword;

    private TextView txtTitle;

    /**
     * 记住密码
     */
    private CheckBox chkRememberPassword;

    /**
     * 头像
     */
    private ImageView imgAvatar;

    /**
     * 是否同意条款
     */
    private CheckBox chkPrivacy;

    /**
     * 是否同意条款标识
     */
    private boolean isCheckedPrivacy;

    /**
     * 密码图标
     */
    private ImageView psdImage;

    /**
     * 是否显示密码
     */
    private boolean isShowPsd = false;

    /**
     * 系统设置
     */
    private TextView txtSystemSetting;

    private WaitingDialog mWaitingDialog;

    /**
     * Set when the last static resource check was rejected. onClick reads it to repeat the check
     * before logging in, and both success paths reset it to false.
     */
    private boolean resourceUpdatedFailed = false;

    /**
     * Holds the ordered keys of accountCacheMap. It is replaced as a whole after the cache loads,
     * and the adapter is refilled from it.
     */
    private List<String> cacheNames = new LinkedList<>();
    /**
     * Maps a cached account name to its entry. The dropdown click handler reads the department
     * name from it to set the title.
     */
    private Map<String, AccountCache> accountCacheMap = new LinkedHashMap<>();

    /**
     * Created anew on each speak call; the init callback reads it, so it must already be assigned
     * when onInit runs.
     */
    private TextToSpeech tts;

    private final Handler speechHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init may call finish() and open the server guide screen when no server URL can be found;
        // the isFinishing check then skips all further setup.
        super.onCreate(savedInstanceState);

        init();
        if (isFinishing()) {
            return;
        }

        // A failure while building the layout is handed to processException instead of crashing,
        // and onCreate still goes on to the update check.
        try {
            setContentView();
        } catch (Exception e) {
            this.processException(e);
        }

        // Starts the resource and app update check; auto-login happens only after that check
        // resolves.
        staticCheck();

        // 加载账号缓存列表
        new AndroidDeferredManager()
                .when(new Callable<Map<String, AccountCache>>() {
                    @Override
                    public Map<String, AccountCache> call() throws Exception {
                        return AccountCacheManager.listAccountCache(LoginActivity.this);
                    }
                }).then(new DoneCallback<Map<String, AccountCache>>() {
            @Override
            public void onDone(final Map<String, AccountCache> accountCacheMap) {
                // A null map leaves the dropdown with its empty initial list.
                if (accountCacheMap != null) {
                    try {
                        LoginActivity.this.accountCacheMap = accountCacheMap;
                        cacheNames = new LinkedList<>(accountCacheMap.keySet());
                        adapter.clear();
                        adapter.addAll(cacheNames);
                        adapter.notifyDataSetChanged();
                        // 已填入的用户名在账号加入前过滤过列表，重新过滤
                        adapter.getFilter().filter(edtUserName.getText());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    private void staticCheck() {
        if ("0.0.0.0".equals(AppUtils.getHtmlVersionCode(this))) {
            new AlertDialog.Builder(this).setCancelable(false).setMessage("检测到静态资源有更新，我们会访问您的存储并下载更新！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    staticCheckInternal();
                }
            }).create().show();
        } else {
            staticCheckInternal();
        }
    }

    private void staticCheckInternal() {
        // On success it clears the failure flag and tries auto-login, with any exception turned
        // into a toast. On failure it sets the flag, so the next login click re-checks first. Host
        // resolution errors go to processException, and other errors show a toast with the message
        // appended.
        staticResourceCheck().then(new DoneCallback<VersionModel>() {
            @Override
            public void onDone(VersionModel versionModel) {
                resourceUpdatedFailed = false;
                try {
                    autoLogin();
                } catch (Exception e) {
                    ToastUtils.shortToast(LoginActivity.this, "自动登录失败！");
                    e.printStackTrace();
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                resourceUpdatedFailed = true;
                // A null message is replaced by "" so the contains() test below can run.
                String message = throwable.getMessage() == null ? "" : throwable.getMessage();
                if (!message.contains("Unable to resolve host")) {
                    ToastUtils.longToast(LoginActivity.this, "更新失败，请检查网络或关闭APP后重试" + message);
                } else {
                    processException(throwable);
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViews() {
        txtTitle = findViewById(R.id.txt_title);
        edtUserName = findViewById(R.id.edt_username);
        // Copies cacheNames so later replacement of that list does not alias the adapter's own
        // storage.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(cacheNames));
        edtUserName.setAdapter(adapter);
        edtUserName.setDropDownAnchor(R.id.edt_username);
        // Picking a cached account shows its department in the title. The lookup uses the
        // displayed string as the key into accountCacheMap, and a missing entry leaves the title
        // unchanged.
        edtUserName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String item = LoginActivity.this.adapter.getItem(position);
                    AccountCache accountCache = accountCacheMap.get(item);
                    if (accountCache != null) {
                        txtTitle.setText(accountCache.getDepartName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imgArrow = findViewById(R.id.img_arrow);
        // The arrow opens the suggestion list only when it is not already showing, so a second tap
        // does not reopen it.
        imgArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!edtUserName.isPopupShowing()) {
                    edtUserName.showDropDown();
                }
            }
        });

        edtPassword = findViewById(R.id.edt_password);
        imgAvatar = findViewById(R.id.iv_top);
        chkRememberPassword = findViewById(R.id.chk_remember_password);
        chkPrivacy = findViewById(R.id.checkbox_agree_privacy);

        TextView txtPrivacyInfo = findViewById(R.id.txt_privacy);
        txtPrivacyInfo.setText(Html.fromHtml(getResources().getString(R.string.login_privacy_info)));
        PrivacyUtil.interceptHyperLink(this, txtPrivacyInfo);

        psdImage = findViewById(R.id.edt_password_img);
        Button loginBtn = findViewById(R.id.btn_login);
        txtSystemSetting = findViewById(R.id.txt_system_setting);
        TextView txtChangePassword = findViewById(R.id.txt_change_password);

        // The label shows the fixed app version followed by the current HTML resource version in
        // parentheses. staticResourceCheck rewrites it after an HTML update.
        final String version = "2.0.292.231221" +
                "(" + AppUtils.getHtmlVersionCode(this) + ")";
        txtSystemSetting.setText(version);
        txtChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoChangePasswordActivity();
            }
        });

        // 密码图标切换
        psdImage.setImageDrawable(getResources().getDrawable(R.drawable.psd_close));
        // Each tap flips isShowPsd and swaps both the icon and the transformation method.
        // HideReturnsTransformationMethod shows the text plainly, and PasswordTransformationMethod
        // masks it again.
        psdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowPsd = !isShowPsd;
                if (isShowPsd) {
                    psdImage.setImageDrawable(getResources().getDrawable(R.drawable.psd_open));
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    psdImage.setImageDrawable(getResources().getDrawable(R.drawable.psd_close));
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        loginBtn.setOnClickListener(this);
        // The watcher is registered before the last user's name is filled in below, so that
        // setText already fires it and clears the password field. This is why the password is set
        // only after the name.
        edtUserName.addTextChangedListener(new UserNameTextWatcher());

        // 查询最近一次登录用户信息
        SystemUserModel lastLoginSystemUser = SystemUserModel.getLastLoginSystemUser();
        if (lastLoginSystemUser != null) {
            String userName = lastLoginSystemUser.getSystemUserCode();
            // The saved code has the form "name#version#deviceId", so only the part before the
            // first '#' is shown; for example "alice#0#dev1" becomes "alice".
            if (userName.contains("#")) {
                userName = userName.substring(0, userName.indexOf("#"));
            }
            edtUserName.setText(userName);

            if (!StringUtils.isNullOrEmpty(lastLoginSystemUser.getAvatar())) {
                String url = AppUtils.getServerUrl(LoginActivity.this) + lastLoginSystemUser.getAvatar();
                Picasso.with(this).load(url).into(imgAvatar);
            }
            // Only a user with logOff of 0 gets the checkbox and password restored. When remember
            // was off, login saved "" as the password, so the field ends up empty.
            if (lastLoginSystemUser.getLogOff() == 0) {
                if (lastLoginSystemUser.isRememberPassword()) {
                    chkRememberPassword.setChecked(true);
                }

                edtPassword.setText(lastLoginSystemUser.getPassword());
            }
        }

        // 隐私政策
        chkPrivacy.setChecked(PreferenceUtils.getBoolean(LoginActivity.this, PrivacyUtil.CHECKED_PRIVACY, false));
        isCheckedPrivacy = chkPrivacy.isChecked();
        chkPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceUtils.setBoolean(LoginActivity.this, PrivacyUtil.CHECKED_PRIVACY, isChecked);
                isCheckedPrivacy = isChecked;
            }
        });

        // This one dialog is shared by the update check and the login call, and each of them shows
        // it, relabels it and dismisses it.
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // For request 10001 with RESULT_OK, the "result" VCard extra is shown as JSON in a
            // dialog.
            if (requestCode == 10001) {
                VCard card = data.getParcelableExtra("result");
                new AlertDialog.Builder(LoginActivity.this).setMessage(JsonUtils.toJSONString(card)).create().show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without privacy consent the click only shows a toast, and no update check or login
        // happens.
        if (!isCheckedPrivacy) {
            Toast.makeText(this, R.string.please_agree_privacy_info, Toast.LENGTH_LONG).show();
            return;
        }
        // If the previous resource check failed, it is repeated first and login proceeds only when
        // it resolves. A failure sets the flag again and shows a toast without the message, or
        // passes host resolution errors to processException.
        if (resourceUpdatedFailed) {
            staticResourceCheck().then(new DoneCallback<VersionModel>() {
                @Override
                public void onDone(VersionModel versionModel) {
                    resourceUpdatedFailed = false;
                    loginClick();
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable throwable) {
                    resourceUpdatedFailed = true;
                    if (!throwable.getMessage().contains("Unable to resolve host")) {
                        ToastUtils.longToast(LoginActivity.this, "更新失败，请检查网络或关闭APP后重试");
                    } else {
                        processException(throwable);
                    }
                }
            });
        } else {
            loginClick();
        }
    }

    private void loginClick() {
        try {
            // The token is cleared first, so it stays null even when one of the checks below
            // returns early.
            CurrentUser.getInstance().setToken(null);
            // 隐藏虚拟键盘
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }

            Editable userNameEditable = edtUserName.getText();
            // Null editables end the click silently. Blank fields after trimming show the matching
            // hint toast, and the trimmed values are what get sent, so " pw " is sent as "pw".
            if (userNameEditable == null) {
                return;
            }
            Editable passwordEditable = edtPassword.getText();
            if (passwordEditable == null) {
                return;
            }
            String username = userNameEditable.toString().trim();
            if (StringUtils.isNullOrEmpty(username)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.username_hint), Toast.LENGTH_SHORT).show();
                return;
            }

            String password = passwordEditable.toString().trim();
            if (StringUtils.isNullOrEmpty(password)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.password_hint), Toast.LENGTH_SHORT).show();
                return;
            }
            login(username, password);
        } catch (Exception ex) {
            Throwable thex = ex;
            // Dropped-connection errors are rewrapped with a " check version error:" prefix before
            // processException sees them.
            if (ex.getMessage() != null && ex.getMessage().contains("unexpected end of stream on Connection")) {
                thex = new RuntimeException(" check version error:" + ex.getMessage());
            }
            processException(thex);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is handled by onBackDoublePressed from the base class rather than closing
        // the screen directly.
        onBackDoublePressed();
    }

    /**
     * 检测版本
     */
    private Promise<VersionModel, Throwable, Void> staticResourceCheck() {
        // The dialog shown here is dismissed by the done or fail handler below, or stays open
        // while the version dialog waits for the user.
        mWaitingDialog.setTitle("提示");
        mWaitingDialog.setMessage("正在检查更新...");
        mWaitingDialog.show();

        // A separate deferred is used so the returned promise stays pending while the app update
        // dialog is open. It resolves only when the user presses that dialog's button, or at once
        // when no update is needed.
        final DeferredObject<VersionModel, Throwable, Void> deferredObject = new DeferredObject<>();

        Promise<VersionModel, Throwable, Void> promise = deferredObject.promise();
        new AndroidDeferredManager()
                .when(new Callable<VersionModel>() {
                    @Override
                    public VersionModel call() throws Exception {
                        // Runs on a background thread. A non-empty server URL in the version model
                        // is stored as the gray server URL, and a model without one clears it. A
                        // null model leaves the stored URL untouched.
                        FaceIdUtil.GetFaceIdModelPath(LoginActivity.this);
                        VersionManager versionManager = VersionManager.getInstance(LoginActivity.this);
                        VersionModel model = versionManager.getVersion();
                        if (model != null && model.getmServerUrl() != null && !"".equals(model.getmServerUrl())) {
                            AppUtils.setGrayServerUrl(LoginActivity.this, model.getmServerUrl());
                        } else if (model != null) {
                            AppUtils.clearGrayServerUrl(LoginActivity.this);
                        }
                        if (model != null) {
                            Log.i("version", "h5 need update " + model.isUpdate() + " " + model.getVersionCode());
                        }
                        if (model != null && model.isUpdate()) {
                            // These view changes run through runOnUiThread because this callable
                            // runs off the main thread; here the storage permission is requested
                            // and the dialog text changes before the HTML download.
                            LoginActivity.this.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // 请求权限
                                            requestPermission();
                                            mWaitingDialog.setMessage("资源更新中，请耐心稍等,不要退出");
                                        }
                                    }
                            );
                        }
                        versionManager.updateHtml5IfNecessary(model);
                        if (model != null && model.isUpdate()) {
                            // After an HTML update the label is rebuilt so it shows the new
                            // resource version.
                            final String version = "2.0.292.231221" +
                                    "(" + AppUtils.getHtmlVersionCode(LoginActivity.this) + ")";
                            LoginActivity.this.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            txtSystemSetting.setText(version);
                                        }
                                    }
                            );
                        }
                        // The promise resolves with the app update model from checkAppUpdateSync,
                        // not with the HTML model fetched above.
                        return VersionManager.getInstance(LoginActivity.this).checkAppUpdateSync();
                    }
                })
                .then(new DoneCallback<VersionModel>() {
                    @Override
                    public void onDone(final VersionModel versionModel) {
                        // 如果现在弹出对话框则关闭基础数据加载对话框
                        if (mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                        if (versionModel != null) {
                            Log.i("version", "android need update " + versionModel.isUpdate() + " " + versionModel.getVersionCode());
                        }
                        // Check if there is a new version
                        if (versionModel != null && versionModel.isUpdate()) {
                            // 请求权限
                            requestPermission();
                            AppUtils.setAppVersionCode(LoginActivity.this, versionModel.getVersionCode());
                            VersionDialog versionDialog = new VersionDialog(LoginActivity.this, versionModel);
                            versionDialog.show(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deferredObject.resolve(versionModel);
                                }
                            });
                        } else {
                            deferredObject.resolve(versionModel);
                        }
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable ex) {
                        // The outer promise is rejected before the dialog is dismissed, so
                        // callers' fail handlers always run.
                        deferredObject.reject(ex);
                        if (mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }
                    }
                });

        return promise;
    }

    private void autoLogin() {
        // 查询最近一次登录用户信息
        SystemUserModel lastLoginSystemUser = SystemUserModel.getLastLoginSystemUser();
        // Auto-login needs a saved last user who has not logged off and chose to remember the
        // password.
        boolean autoLogin = lastLoginSystemUser != null && lastLoginSystemUser.getLogOff() == 0
                && lastLoginSystemUser.isRememberPassword();
        if (autoLogin) {
            // A stored code containing '#' is split. The first part is the name and the second is
            // parsed as the login version, so "alice#1#dev1" calls login("alice", 1, pw). A
            // non-numeric version throws, and staticCheckInternal reports that as an auto-login
            // failure. With fewer than two parts nothing happens.
            if(lastLoginSystemUser.getSystemUserCode().contains("#")){
                String[] split = lastLoginSystemUser.getSystemUserCode().split("#");
                if(split.length >= 2) {
                    login(split[0],Integer.parseInt(split[1]), lastLoginSystemUser.getPassword());
                }
            }else {
                login(lastLoginSystemUser.getSystemUserCode(), lastLoginSystemUser.getPassword());
            }
        }
    }

    private void login(final String username, final String password) {
        login(username, DEFAULT_LOGIN_VERSION, password);
    }

    private void login(final String loginUserName, final int loginVersion, final String password) {
        final CurrentUser currentUser = CurrentUser.getInstance();
        currentUser.setToken(null);

        // Without a device id the method returns before showing any dialog or sending a request.
        String deviceId = DeviceUtils.getDeviceId(LoginActivity.this);
        if (deviceId == null) {
            return;
        }
        // For example, "alice", version 0 and device "dev1" give "alice#0#dev1". This full code is
        // sent to the server and saved as the user code.
        final String usernameWithVersionAndDeviceId = loginUserName + "#" + loginVersion + "#" + deviceId;
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }

        mWaitingDialog.show();

        mWaitingDialog.setMessage("正在登录...");

        // Device info is optional. If it fails, null is passed on to MonitorUtil.saveLoginInfo.
        MonitorUtil.DeviceInfo deviceInfo = null;
        try {
            deviceInfo = MonitorUtil.DeviceInfo.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final MonitorUtil.DeviceInfo finalDeviceInfo = deviceInfo;

        new AndroidDeferredManager()
                .when(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Authentication runs on a background thread. A null token model ends the
                        // call with null, which still resolves the promise and reaches the done
                        // callback.
                        AccessTokenModel tokenModel = AuthenticationManager.getInstance(LoginActivity.this).authSync(usernameWithVersionAndDeviceId, password);
                        if (tokenModel == null) {
                            return null;
                        }

                        String token = tokenModel.getAccessToken();
                        String refreshToken = tokenModel.getRefreshToken();
                        // The access and refresh tokens go into CurrentUser before the user info
                        // request.
                        CurrentUser.getInstance().setToken(token);
                        CurrentUser.getInstance().setRefreshToken(refreshToken);
                        RemoteUserModel user = UserManager.getInstance(LoginActivity.this).fetchUserInfo();

                        // A user who may not log in to the app, or whose role is not 0, causes an
                        // exception. That rejects the promise, and the fail callback passes it to
                        // processException.
                        if (!user.canLoginApp() || user.getUserRole() != 0) {
                            throw new Exception("信息员不允许登录APP");
                        }
                        String userId = user.getUserId();
                        String username = user.getUsername();

                        // 保存用户信息
                        SystemUserModel systemUserModel = new SystemUserModel();
                        systemUserModel.setSystemUserId(userId);
                        systemUserModel.setSystemUserCode(usernameWithVersionAndDeviceId);
                        // The password is stored only when "remember" is checked. Otherwise the
                        // flag is false and "" is stored, so later restores give an empty field.
                        if (chkRememberPassword.isChecked()) {
                            systemUserModel.setRememberPassword(true);
                            systemUserModel.setPassword(password);
                        } else {
                            systemUserModel.setRememberPassword(false);
                            systemUserModel.setPassword("");
                        }
                        systemUserModel.setAvatar(user.getAvatarUrl());
                        systemUserModel.setLoginTime(new Date());
                        systemUserModel.setLogOff(0);
                        SystemUserModel.save(systemUserModel);
                        // The account cache uses the plain name without version or device id,
                        // which is what the dropdown shows next time.
                        AccountCache accountCache = new AccountCache();
                        accountCache.setAccount(loginUserName);
                        accountCache.setDepartName(user.getDepartName());
                        AccountCacheManager.setAccountCache(LoginActivity.this, accountCache);

                        // 保存当前用户的信息
                        CurrentUser.getInstance().setId(userId);
                        CurrentUser.getInstance().setName(username);
                        CurrentUser.getInstance().setNickName(user.getNickname());

                        String serverUrl = AppUtils.getServerUrl(LoginActivity.this);
                        LOGGER.info("login", LogUtil.loginLog(serverUrl, userId, username, user.getNickname(), true));
                        MonitorUtil.saveLoginInfo(LoginActivity.this, serverUrl, userId, username, user.getNickname(),true, finalDeviceInfo);

                        // 开始刷新Token
                        TokenRefreshUtil.refreshTokenLoop(getRestClient(), serverUrl);


                        // An MQTT setup failure is only logged and does not fail the login. Each
                        // incoming message becomes a notification with an empty second argument.
                        try {
                            new MQTTUtil().initMqtt(getApplicationContext(), username, new IMQTTListener() {
                                @Override
                                public void onMessage(String tip) {
                                    new NotificationUtil().sendMsg(getApplicationContext(), tip, "");
                                }
                            });
                        } catch (Exception e) {
                            Log.e("MQTT", "conn mqtt error");
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void params) {

                        // A dismiss failure is reported but does not stop the move to the main
                        // screen. finish() then removes this screen from the back stack.
                        try {
                            if (mWaitingDialog.isShowing()) {
                                mWaitingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            processException(e);
                        }

                        // 跳转至主界面
                        gotoMainActivity();
                        finish();
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable ex) {
                        if (mWaitingDialog.isShowing()) {
                            mWaitingDialog.dismiss();
                        }


                        // A null throwable only dismisses the dialog and returns.
                        if (ex == null) {
                            return;
                        }
                        // When the server reports the account already logged in, the user is asked
                        // to confirm. Confirming calls login again with the same name and password
                        // but with the login version from the exception, which builds a new code.
                        if (ex instanceof LoginAlreadyException) {
                            final LoginAlreadyException loginAlreadyException = (LoginAlreadyException) ex;
                            // 提示已经登录
                            DialogFactory.logintwiceDialog(LoginActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    login(loginUserName, loginAlreadyException.getLoginVersion(), password);
                                }
                            }).show();
                        } else {
                            Throwable thex = ex;
                            // Dropped-connection errors get a " call login:" prefix so they can be
                            // told apart from the update check's wrapping.
                            if (ex.getMessage() != null && ex.getMessage().contains("unexpected end of stream on Connection")) {
                                thex = new RuntimeException(" call login:" + ex.getMessage());
                            }

                            processException(thex);
                        }
                    }
                });
    }

    private void speak(final String msg){
        // A new engine is created per call. After successful init with Chinese available, the text
        // is synthesized to "<uuid>.wav" in the files directory and the uuid is passed with the
        // notification. An unsupported language or a failed synthesis sends the notification with
        // "". A failed init sends nothing.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.CHINA);
                    if ((result != TextToSpeech.LANG_COUNTRY_AVAILABLE)
                            && (result != TextToSpeech.LANG_AVAILABLE)) {
                        new NotificationUtil().sendMsg(getApplicationContext(), msg, "");
                    } else {
                        String uuid = UUID.randomUUID().toString();
                        String filename = getFilesDir().getAbsolutePath() +"/"+ uuid +".wav";
                        int play = tts.synthesizeToFile(msg, null, new File(filename), uuid);
                        if (play == TextToSpeech.SUCCESS) {
                            new NotificationUtil().sendMsg(getApplicationContext(), msg, uuid);
                        } else {
                            new NotificationUtil().sendMsg(getApplicationContext(), msg, "");
                        }
                    }
                }
            }
        });
    }

    private void init() {
        // An empty stored server URL falls back to the manifest meta-data value, which is also
        // saved. If both are empty the screen finishes and the server guide opens.
        String serverUrl = AppUtils.getServerUrl(this);
        if (StringUtils.isNullOrEmpty(serverUrl)) {
            serverUrl = AppUtils.getStringMetaData(LoginActivity.this, "Xmobile_DefaultServerUrl");
            AppUtils.setServerUrl(LoginActivity.this, serverUrl);
        }
        if (StringUtils.isNullOrEmpty(serverUrl)) {
            finish();
            gotoGuideServerUrlActivity();
            return;
        }

        /* 重置 VM 策略，去掉默认的严格模式限制 */
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Logging is set up with the device id and the fixed app version, and the REST client is
        // set up before any request is made.
        LogManager.init(getApplicationContext(), DeviceUtils.getDeviceId(getApplicationContext()), "2.0.292.231221");
        RestClient.initClient();

        try {
            // The device info instance is created early and the result ignored; a failure is only
            // printed.
            MonitorUtil.DeviceInfo.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转至服务器设置页
     */
    private void gotoGuideServerUrlActivity() {
        Intent intent = new Intent(this, GuideServerUrlActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转至服务器设置页
     */
    private void gotoChangeServerUrlActivity() {
        Intent intent = new Intent(this, ChangeServerUrlActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转至修改密码页
     */
    private void gotoChangePasswordActivity() {
        // The change-password page opens in whichever webview activity WebviewChooseUtil picks,
        // with a server-relative path.
        Intent intent = new Intent(this, WebviewChooseUtil.getWebview(this));
        intent.putExtra(WebviewChooseUtil.EXTRA_URL, "/app/resetpassword");
        startActivity(intent);
    }

    private void gotoMainActivity() {
        // The static MainActivity flag is set before the activity is started, so it is in place
        // when the new screen reads it.
        MainActivity.NEED_LOGIN_CHECK_FACE = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * 6.0以上的读写权限
     *
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        // Runtime permissions exist only from API 23. Below that nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionM();
        }
    }

    /**
     * 6.0以上的读写权限
     *
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionM() {
        // Write access to external storage is requested only when not yet granted, with the
        // explanation string passed to PermissionUtil.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.requestPermissions(this, R.string.permission_staticstorage, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Only this screen's request code is handled. The results are shown as toasts, and
        // PermissionUtil is told the request finished.
        if (PERMISSION_REQUEST_CODE == requestCode) {
            toastPermission(permissions, grantResult);
            PermissionUtil.OnPermissionCallback(PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mWaitingDialog is still null when onCreate returned before the views were built, hence
        // the check. Dismissing here keeps the dialog from outliving the window.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * UserName textWatcher
     *
     */
    private class UserNameTextWatcher implements TextWatcher {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
         * int, int, int)
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Any edit to the name clears the password and unchecks "remember", so a password
            // never stays paired with another name.
            edtPassword.setText(null);
            chkRememberPassword.setChecked(false);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable editable) {
            try {

                // Looks up a saved user by the current text. A remembered user gets the password
                // back, the avatar from the server URL plus its relative path (or the default
                // image) and the box re-checked. Otherwise the default avatar is shown, and lookup
                // errors go to processException.
                SystemUserModel systemUser = SystemUserModel.loadFromDbByUserName(editable.toString());
                if (systemUser != null && systemUser.isRememberPassword()) {
                    edtPassword.setText(systemUser.getPassword());

                    if (!StringUtils.isNullOrEmpty(systemUser.getAvatar())) {
                        Picasso.with(LoginActivity.this).load(AppUtils.getServerUrl(LoginActivity.this) + systemUser.getAvatar()).into(imgAvatar);
                    } else {
                        imgAvatar.setImageResource(R.drawable.default_header);
                    }
                    chkRememberPassword.setChecked(true);
                } else {
                    if (imgAvatar != null) {
                        imgAvatar.setImageResource(R.drawable.default_header);
                    }
                }
            } catch (Exception ex) {
                processException(ex);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
         * int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }
    }
}
