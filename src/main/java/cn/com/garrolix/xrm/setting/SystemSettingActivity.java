/*
 * Runs the settings screen. initViews wires each row to a screen change, a confirmation dialog or
 * a background task, and several rows first check PrivacyUtil.isAgreePrivacy, showing the privacy
 * prompt or a toast if it is false. Server work (update check, logout) runs through jdeferred's
 * AndroidDeferredManager, and its done/fail callbacks update the UI. Developer mode is state
 * shared by the title tap counter, the flag stored through SystemUserModel and the status returned
 * from DeveloperActivity under REQUEST_DEVELOP. Cleaning data needs storage permission on API 23
 * and later, and the permission handler in this class only shows a toast when access is refused.
 */
package cn.com.garrolix.xrm.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.app.PrivacyWebViewActivity;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.cache.AccountCacheManager;
import cn.com.garrolix.xrm.face.FaceManager;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.MQTTUtil;
import cn.com.garrolix.xrm.util.NotificationUtil;
import cn.com.garrolix.xrm.util.PageUtil;
import cn.com.garrolix.xrm.util.PermissionUtil;
import cn.com.garrolix.xrm.util.PrivacyUtil;
import cn.com.garrolix.xrm.version.VersionDialog;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;

import java.io.File;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.impl.DeferredObject;

public class SystemSettingActivity extends BaseActivity {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private RemoteUserModel remoteUser;
    private AlertDialog.Builder normalDialog;
    private FaceManager mfaceManager;
    private static final int TITLE_TAP_INTERVAL = 2000; //连续点击标题的时间间隔，在此间隔内连续点击三次进入开发者界面，单位毫秒
    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult; distinct
     * from 100 and from REQUEST_DEVELOP (102).
     */
    private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;
    /**
     * Time in milliseconds of the last counted title tap; 0 until the first tap.
     */
    private long lastTitleTapTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while setting the content view goes to processException, and onCreate still
        // goes on to build the dialog and apply the StrictMode policy.
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
        normalDialog = new AlertDialog.Builder(this);
//        VERSION.SDK_INT获取当前手机API等级
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
//            StrictMode是一个开发者工具，可以检测意外的磁盘或网络访问操作，包括在应用程序的主线程。它经过配置后当发生这些事件时，能让用户选择性的停止服务，或者通过logcat转储堆栈，从而进行调试。
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // permitAll turns off every thread-policy check, so disk and network access on the
            // main thread is no longer flagged.
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Kept as a field because the title tap listener and onActivityResult both change its
     * visibility after initViews returns.
     */
    RelativeLayout layoutDevelop;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    /**
     * Number of consecutive quick taps on the title. Each counted tap also updates
     * lastTitleTapTime.
     */
    private int titleTapCount = 0;

    @Override
    protected void initViews() {
        TextView txtSetting = (TextView) findViewById(R.id.txt_settting);//设置

        layoutDevelop = (RelativeLayout) this.findViewById(R.id.layout_develop);
        RelativeLayout layoutLoginOut = (RelativeLayout) this.findViewById(R.id.layout_login_out);
        RelativeLayout layoutChangePassword = (RelativeLayout) this.findViewById(R.id.layout_change_password);
        RelativeLayout layoutCheckUpdate = (RelativeLayout) this.findViewById(R.id.layout_check_update);
        RelativeLayout layoutCleanData = (RelativeLayout) this.findViewById(R.id.layout_clean_data);
        RelativeLayout layoutAboutus = (RelativeLayout) this.findViewById(R.id.layout_aboutus);
        RelativeLayout layoutSuggestion = (RelativeLayout) this.findViewById(R.id.layout_suggestion);
        RelativeLayout layoutPrivacy = (RelativeLayout) this.findViewById(R.id.layout_privacy);
        RelativeLayout layoutPrivacyShare = (RelativeLayout) this.findViewById(R.id.layout_privacy_share);
        RelativeLayout layoutPrivacyHased = (RelativeLayout) this.findViewById(R.id.layout_privacy_hased);
        RelativeLayout layoutPrivacySetting = (RelativeLayout) this.findViewById(R.id.layout_privacy_setting);
        RelativeLayout layoutNotifySetting = (RelativeLayout) this.findViewById(R.id.layout_notify_setting);
        layoutPrivacySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacySettingActivity();
            }
        });
        // Without privacy agreement the logout and developer rows are hidden and the developer row
        // gets no click listener at all.
        if (!PrivacyUtil.isAgreePrivacy(this)) {
            layoutLoginOut.setVisibility(View.GONE);
            layoutDevelop.setVisibility(View.GONE);
        } else {
            SystemUserModel lastLoginSystemUser = SystemUserModel.getLastLoginSystemUser();
            // A value of 1 shows the developer row; any other value hides it.
            if (lastLoginSystemUser.getIsDevelop() == 1) {
                layoutDevelop.setVisibility(View.VISIBLE);
            } else {
                layoutDevelop.setVisibility(View.GONE);
            }
            layoutDevelop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    gotoDevelopActivity();
                }
            });

        }

        initVersionCode();
        if (PrivacyUtil.isAgreePrivacy(this)) {
            // The size is computed only after agreement, so otherwise the data-size text keeps its
            // value from the layout.
            initCacheSize();
        }

        layoutLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOut();

            }
        });


        layoutChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivacyUtil.isAgreePrivacy(SystemSettingActivity.this)) {
                    gotoChangePasswordActivity();
                } else {
                    ToastUtils.longToast(SystemSettingActivity.this, "请先登录");
                }
            }
        });

        layoutAboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAboutUsActivity();
            }
        });

        layoutCleanData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivacyUtil.isAgreePrivacy(SystemSettingActivity.this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // When access is missing, the permission is requested and this click ends
                        // there; cleanData is not called from here after the request.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            PermissionUtil.requestPermissions(SystemSettingActivity.this, R.string.permission_storage_clean, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
                        } else {
                            cleanData();
                        }
                    } else {
                        // Below API 23 no runtime check is done, so the cleanup runs directly.
                        cleanData();
                    }
                } else {
                    PrivacyUtil.privacyShow(SystemSettingActivity.this);
                }
            }
        });

        layoutSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gotoSuggestionActivity();
            }
        });

        layoutPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacyActivity("privacy.html");
            }
        });

        layoutPrivacyShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacyActivity("shared.html");
            }
        });

        layoutCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivacyUtil.isAgreePrivacy(SystemSettingActivity.this)) {
                    // checkAppUpdateSync runs on a background thread; the done and fail callbacks
                    // are delivered back on the UI thread, where dialogs and toasts can be shown.
                    new AndroidDeferredManager().when(new DeferredAsyncTask<Void, Void, VersionModel>() {
                        @Override
                        protected VersionModel doInBackgroundSafe(Void... params) throws Exception {
                            VersionManager versionManager = VersionManager.getInstance(SystemSettingActivity.this);
                            return versionManager.checkAppUpdateSync();
                        }
                    }).done(new DoneCallback<VersionModel>() {
                        @Override
                        public void onDone(VersionModel versionModel) {
                            if (versionModel.isUpdate()) {
                                new VersionDialog(SystemSettingActivity.this, versionModel).show(null);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(SystemSettingActivity.this)
                                        .setTitle(getResources().getString(R.string.hit))
                                        .setMessage("已经是最新版本了")
                                        .setPositiveButton(getResources().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .create();
                                alertDialog.show();
                            }

                        }
                    }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable throwable) {
                            // Any error from the update check is shown only as a toast with the
                            // exception message.
                            ToastUtils.longToast(SystemSettingActivity.this, throwable.getMessage());
                        }
                    });
                } else {
                    PrivacyUtil.privacyShow(SystemSettingActivity.this);
                }
            }

        });

        // The tap-to-enable listener is attached only after privacy agreement, so without it the
        // title does not react to taps.
        if (PrivacyUtil.isAgreePrivacy(this)) {

            txtSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Three taps, each under 2000 ms after the previous one, enable developer
                    // mode. Example: taps at t=0, t=1500 and t=2800 give titleTapCount 1, 2 and
                    // 3, and the third tap opens the developer screen. A gap of 2000 ms or more
                    // sets titleTapCount back to 0 without counting that tap, so the next tap
                    // starts a new run.
                    if (titleTapCount == 0) {
                        titleTapCount++;
                        lastTitleTapTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastTitleTapTime < TITLE_TAP_INTERVAL) {
                        titleTapCount++;
                        lastTitleTapTime = System.currentTimeMillis();
                        // titleTapCount is not reset here, so later quick taps push it past 3
                        // without reopening the screen until a slow tap resets it to 0.
                        if (titleTapCount == 3) {
                            SystemUserModel.updateDevelopStatus(1);
                            SystemSettingActivity.this.gotoDevelopActivity();
                            layoutDevelop.setVisibility(View.VISIBLE);
                        }
                    } else {
                        titleTapCount = 0;
                    }
                }
            });
        }
        layoutPrivacyHased.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacyActivity("hased.html");
            }
        });
        // Created once and captured by the listener below, which reuses it on every click.
        NotificationUtil notificationUtil = new NotificationUtil();
        layoutNotifySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notificationUtil.gotoNotificationSet(SystemSettingActivity.this);
            }
        });
    }

    /**
     * Links the startActivityForResult call in gotoDevelopActivity to the check in
     * onActivityResult.
     */
    public static final int REQUEST_DEVELOP = 102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored, so the developer row keeps its visibility.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_DEVELOP) {
            // A missing extra yields -1. Only an explicit 0 turns developer mode off; 1 or any
            // other value leaves the stored flag and the row as they are.
            int developStatus = data.getIntExtra(DeveloperActivity.EXTRA_DEVELOP_STATUS, -1);
            if (developStatus == 0) {
                SystemUserModel.updateDevelopStatus(developStatus);
                layoutDevelop.setVisibility(View.GONE);
            }

        }
    }

    /**
     * 清除缓存数据
     */
    private void cleanData() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SystemSettingActivity.this);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);

        dialog.setMessage(getResources().getString(R.string.comfirm_clean_data));
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Every top-level entry in the app's files directory is deleted unless its name
                // contains "www"; for example, "www" and "www_cache" are both kept.
                File[] filesDir = getFilesDir().listFiles();
                for (int i = 0; i < filesDir.length; i++) {
                    if (!filesDir[i].getName().contains("www")) {
                        FileUtils.deleteFile(filesDir[i]);
                    }
                }
                //删除通讯数据
                ContactManager.getInstance(SystemSettingActivity.this).clearLocalContacts();
                //删除消息数据
                MessageManager.getInstance(SystemSettingActivity.this).clearLocalMessages();
                //删除网页存储数据
                WebStorage.getInstance().deleteAllData();
                //删除账号缓存数据
                AccountCacheManager.clearCache(SystemSettingActivity.this);
                // A new WebView loads clean.html and, once the page has finished loading, calls
                // its cleanStorage() function. JavaScript must be enabled for that javascript: URL
                // to run.
                WebView webView = new WebView(SystemSettingActivity.this);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.loadUrl("javascript:cleanStorage()");
                    }
                });
                webView.loadUrl(PageUtil.getHtmlUrl(SystemSettingActivity.this, "clean.html"));
                // The toast and the size refresh run straight after loadUrl, without waiting for
                // the page's cleanStorage() call.
                ToastUtils.longToast(SystemSettingActivity.this, getResources().getString(R.string.clean_success));
                // Recomputes the displayed size now that the files are gone.
                initCacheSize();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
        dialog.show();
    }

    private void gotoChangePasswordActivity() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void gotoChangeServerUrlActivity() {
        Intent intent = new Intent(this, ChangeServerUrlActivity.class);
        startActivity(intent);
    }

    private void gotoAboutUsActivity() {
        Intent intent = new Intent(this, AboutusActivity.class);
        startActivity(intent);
    }

    private void gotoSuggestionActivity() {
        Intent intent = new Intent(this, SuggestionActivity.class);
        startActivity(intent);
    }

    private void gotoPrivacyActivity(String page) {
        Intent intent = new Intent(this, PrivacyWebViewActivity.class);
        // The extra is a custom-scheme URL ending in the page name, e.g. a path ending
        // "/privacy/shared.html" for the sharing page.
        intent.putExtra(PrivacyWebViewActivity.WEB_URL, "auxhome://privacy/" + page);
        startActivity(intent);
    }

    private void gotoPrivacySettingActivity() {
        Intent intent = new Intent(this, PrivacySettingActivity.class);
        startActivity(intent);
    }

    private void initVersionCode() {
        TextView txtVersionValue = (TextView) findViewById(R.id.txt_version_value);
        String versionName = AppUtils.getVersionName(this, "2.0.292.231221");
        txtVersionValue.setText(versionName);
    }

    private void initCacheSize() {
        TextView txtDataSizeValue = (TextView) findViewById(R.id.txt_data_size_value);

        // Uses the same "www" filter as cleanData, so the figure shown is what cleaning would
        // delete. For example, two kept files of 1024 and 2048 bytes give 3072, which bytes2kb
        // turns into text.
        File[] filesDir = getFilesDir().listFiles();
        long fileSize = 0;
        for (int i = 0; i < filesDir.length; i++) {
            if (!filesDir[i].getName().contains("www")) {
                fileSize += FileUtils.getFileSize(filesDir[i]);
            }
        }

        String sizeText = FileUtils.bytes2kb(fileSize);
        txtDataSizeValue.setText(sizeText);
    }

    private void initHtmlDebug() {
        CheckBox chkHtml5Debuggable = (CheckBox) findViewById(R.id.chk_html5_debuggable);
        // The checkbox starts from the stored flag and writes its new state back on every click.
        chkHtml5Debuggable.setChecked(AppUtils.isHtmlDebuggable(this));
        chkHtml5Debuggable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setHtmlDebuggable(SystemSettingActivity.this, ((CheckBox) v).isChecked());
            }
        });
    }

    private void loginOut() {
        // The negative button logs out and returns to the login screen; the positive button logs
        // out and exits the application.
        new AlertDialog.Builder(SystemSettingActivity.this).setMessage(getResources().getString(R.string.comfirm_loginout)).setNegativeButton("注销", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemSettingActivity.this.logOutInServer().then(new DoneCallback<Void>() {
                    public void onDone(Void result) {
                        /*
                        关闭所有界面
                        断开通讯服务
                        跳转至登陆界面
                         */
                        SystemSettingActivity.this.mApplication.finishAllActivity();
                        MQTTUtil mqttUtil = new MQTTUtil();
                        mqttUtil.ReleaseResource();
                        gotoLoginActivity();
                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        SystemSettingActivity.this.mApplication.finishAllActivity();
                        MQTTUtil mqttUtil = new MQTTUtil();
                        mqttUtil.ReleaseResource();
                        gotoLoginActivity();
                    }
                });
            }
        }).setPositiveButton("注销并退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SystemSettingActivity.this.logOutInServer().then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The application exits whether or not the server logout succeeded.
                        SystemSettingActivity.this.mApplication.exit();
                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable throwable) {
                        SystemSettingActivity.this.mApplication.exit();
                    }
                });

            }
        }).show();

    }

    /**
     * Wraps the background logout in a separate DeferredObject. Callers' done callbacks run only
     * after the success toast and UpdateLoginType, and their fail callbacks get the exception
     * thrown by logout.
     */
    private Promise<Void, Throwable, Void> logOutInServer() {
        final DeferredObject<Void, Throwable, Void> deferred = new DeferredObject<>();
        Promise<Void, Throwable, Void> promise = deferred.promise();
        new AndroidDeferredManager().when(new DeferredAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackgroundSafe(Void... voids) throws Exception {
                AuthenticationManager authenticationManager = AuthenticationManager.getInstance(SystemSettingActivity.this);
                // Runs on a background thread inside doInBackgroundSafe; any exception it throws
                // becomes the fail path below.
                authenticationManager.logout();
                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                ToastUtils.shortToast(SystemSettingActivity.this, "成功登出");
                // The login type is updated only on success, so the fail path in loginOut skips
                // this step.
                SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
                deferred.resolve(aVoid);
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                throwable.printStackTrace();
                deferred.reject(throwable);
            }
        });
        return promise;
    }

    private void gotoLoginActivity() {
        // Finishing first removes this screen, so Back from the login screen does not return here.
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void gotoDevelopActivity() {
        Intent intent = new Intent(this, DeveloperActivity.class);
        // The returned status is handled in onActivityResult under REQUEST_DEVELOP.
        startActivityForResult(intent, REQUEST_DEVELOP);
    }

    private void getPersonalInfo() throws Exception {
        UserManager userManager = UserManager.getInstance(this);
        // faceUserInfo is a blocking call whose exceptions pass straight to the caller; the result
        // is kept in remoteUser.
        remoteUser = userManager.faceUserInfo();

    }


    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code goes to PermissionUtil first, before this class handles its own case.
        PermissionUtil.OnPermissionCallback(permsRequestCode);
        switch (permsRequestCode) {
            case EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as a refusal.
                boolean cleanDataAccepted = grantResults.length >= 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!cleanDataAccepted) {
                    ToastUtils.longToast(this, getResources().getString(R.string.storage_privilege));
                }
                break;
            default:
                break;
        }
    }

}
