/*
 * Shows a privacy settings screen. Its permission rows send the user to the system permission
 * page, and its withdraw-consent row opens a confirmation dialog. The dialog's confirm button
 * stays disabled for ten seconds while a CountDownTimer counts down on its label. Confirming
 * clears preferences and, if consent was recorded, wipes local files, contacts, messages, web
 * storage and the account cache, runs a cleanup script in an off-screen WebView, then logs out on
 * a background task. Exit runs after logout whether the server call resolves or fails, and runs
 * directly when no consent was recorded.
 */
package cn.com.garrolix.xrm.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.cache.AccountCacheManager;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.JumpPermissionManagement;
import cn.com.garrolix.xrm.util.PageUtil;
import cn.com.garrolix.xrm.util.PreferenceUtils;
import cn.com.garrolix.xrm.util.PrivacyUtil;
import cn.com.garrolix.xrm.version.VersionManager;

import java.io.File;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.jdeferred.impl.DeferredObject;

public class PrivacySettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception during view setup is passed to processException instead of propagating
            // out of onCreate.
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_privacy_setting;
    }

    @Override
    protected void initViews() {
        // All four permission rows get the same listener that opens the system permission
        // settings; see setToSetting.
        setToSetting(
                (LinearLayout) findViewById(R.id.layout_camera)
                , (LinearLayout) findViewById(R.id.layout_location)
                , (LinearLayout) findViewById(R.id.layout_storage)
                , (LinearLayout) findViewById(R.id.layout_phone));
        ((LinearLayout)findViewById(R.id.cancel_my_agree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PrivacySettingActivity.this);
                // With cancelling disabled, the back key and taps outside cannot dismiss the
                // dialog; only its two buttons close it.
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(Html.fromHtml(getResources().getString(R.string.comfirm_cancel_privacy_agree)));
                alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Preferences are cleared before the consent check, whichever branch
                            // follows.
                            PreferenceUtils.clear(PrivacySettingActivity.this);
                            //如果同意了隐私政策,清空所有数据, 然后退出程序
                            if (PrivacyUtil.isAgreePrivacy(PrivacySettingActivity.this)) {
                                // This is the app's private files directory. Its whole tree is
                                // deleted.
                                // clean.html is read before the files directory it lives in is deleted.
                                File cleanFile = new File(VersionManager.getInstance(PrivacySettingActivity.this).getHtml5Dir(), "clean.html");
                                String cleanPage = cleanFile.exists() ? FileUtils.readFile(cleanFile) : "";
                                File destFolder = getFilesDir(); //应用私有文件目录
                                if (destFolder.exists()) {
                                    FileUtils.deleteFile(destFolder);//清空文件
                                }
                                ContactManager.getInstance(PrivacySettingActivity.this).clearLocalContacts();//清空联系人
                                MessageManager.getInstance(PrivacySettingActivity.this).clearLocalMessages();//清空消息
                                // Clears data held by the JavaScript storage APIs on the native
                                // side; the script run below clears storage from inside the page
                                // as well.
                                WebStorage.getInstance().deleteAllData();//清空localstorage
                                AccountCacheManager.clearCache(PrivacySettingActivity.this);
                                //通知h5清空localStorage
                                WebView webView = new WebView(PrivacySettingActivity.this);
                                // JavaScript must be enabled, or the javascript: URL loaded in
                                // onPageFinished would not run.
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        super.onPageFinished(view, url);
                                        // Runs only after the page has finished loading, so the
                                        // page's scripts are in place before cleanStorage is
                                        // invoked.
                                        view.loadUrl("javascript:cleanStorage()");
                                    }
                                });
                                // The HTML is passed inline as cleanPage. The base URL from
                                // PageUtil sets the origin the script runs under, and that origin
                                // decides which localStorage it reaches.
                                webView.loadDataWithBaseURL(PageUtil.getHtmlUrl(PrivacySettingActivity.this, "clean.html"), cleanPage, "text/html", "UTF-8", null);
                                SystemUserModel.deleteData();//清空个人信息
                                // Both the done and fail paths delete user data again and call
                                // Exit, so the app closes even when the server logout fails.
                                logOutInServer().done(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void result) {
                                        SystemUserModel.deleteData();
                                        Exit();
                                    }
                                }).fail(new FailCallback<Throwable>() {
                                    @Override
                                    public void onFail(Throwable throwable) {
                                        SystemUserModel.deleteData();
                                        Exit();
                                    }
                                });
                            } else {
                                Exit();
                            }
                        } catch (Exception e) {
                            // An exception here stops the remaining wipe steps and Exit is not
                            // reached. The dialog has already closed, because an AlertDialog
                            // button dismisses it on click.
                            e.printStackTrace();
                        }
                    }
                });
                // A null listener means the cancel button only dismisses the dialog.
                alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
                final AlertDialog alertDialog = alertBuilder.show();
                // getButton returns the button only after show(), so the confirm button is
                // disabled here; the timer's onFinish enables it again.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                // Counts ten seconds in one-second ticks. onTick receives the milliseconds left,
                // and integer division shows whole seconds; for example, 7400 ms shows 7.
                new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long l) {
                        // The timer keeps running after the dialog is closed with cancel, so label
                        // updates are skipped once it is no longer showing.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(new StringBuffer("同意（").append("" + l / 1000).append("）").toString());
                        }
                    }

                    @Override
                    public void onFinish() {
                        // If the dialog was closed earlier, the button is left untouched.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setText("同意");
                            button.setEnabled(true);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Shows the completion toast and waits one second on a worker thread, so the UI thread is not
     * blocked, then calls the application's exit on the UI thread. An interrupted sleep throws on
     * the worker thread and exit is not called.
     */
    private void Exit() {
        ToastUtils.shortToast(this, "数据清理完毕");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((CorelibApplication) getApplication()).exit();
                    }
                });
            }
        }).start();
    }

    /*
    *  退出登录(告诉服务器)
    *
    * */
    private Promise<Void, Throwable, Void> logOutInServer() {
        // A separate Deferred carries the task's outcome to the returned promise: it resolves with
        // null on success and rejects with the thrown error on failure.
        final Deferred deferredObject = new DeferredObject<>();
        Promise promise = deferredObject.promise();
        AndroidDeferredManager adm = new AndroidDeferredManager();
        adm.when(new DeferredAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackgroundSafe(Void... params) throws Exception {
                // logout runs off the UI thread inside the task; any exception it throws rejects
                // the task's promise and reaches the fail callback.
                AuthenticationManager.getInstance(PrivacySettingActivity.this).logout();
                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void v) {
                deferredObject.resolve(v);
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable e) {
                e.printStackTrace();
                deferredObject.reject(e);
            }
        });
        return promise;
    }

    /*
     *  点击后跳转到系统权限设置, 使用方法是: setToSetting(viewGroup1, viewGroup2, viewGroup3)
     * */
    private void setToSetting(ViewGroup... viewGroups) {
        // Each passed group gets its own listener; a later setOnClickListener on the same view
        // would replace it.
        for (ViewGroup v : viewGroups) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JumpPermissionManagement.GoToSetting(PrivacySettingActivity.this);
                }
            });
        }
    }
}
