/*
 * Lets the user point the app at a different server. changeServerUrl validates and normalises the
 * typed address, then probes it through SettingManager.tryConnect on a background task. Only a
 * successful probe saves the address and calls switchToNewServer. That second task deletes the
 * downloaded HTML folder, clears locally cached messages, contacts, menus and users, and resets
 * the stored HTML version; when it ends the screen closes and a signed-in user is logged out. One
 * waiting dialog, created in initViews, is shared by both tasks and stays open across the hand-off
 * between them.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.contact.ContactManager;
import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.menu.SystemMenuManager;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.version.VersionManager;

import java.io.File;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class ChangeServerUrlActivity extends BaseActivity {

    private EditText edtServerUrl;

    /**
     * Holds the address loaded into the field at start. It stays null when no server address is
     * stored, so any valid entry then counts as a change.
     */
    private String mOriginUrl;

    //等待对话框
    private WaitingDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView();

        } catch (Exception e) {
            processException(e);
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_serverurl;
    }

    @Override
    protected void initViews() {
        edtServerUrl = (EditText)findViewById(R.id.edt_server_url);
        String serverUrl = AppUtils.getServerUrl(ChangeServerUrlActivity.this);
        if(!StringUtils.isNullOrEmpty(serverUrl)){
            edtServerUrl.setText(serverUrl);
            mOriginUrl = serverUrl;
        }

        mWaitingDialog = new WaitingDialog(ChangeServerUrlActivity.this);
    }

    public void changeServerUrl(View v){
        String serverUrl = edtServerUrl.getText().toString();

        //校验地址格式
        if(!StringUtils.isUrl(serverUrl)){
            ToastUtils.shortToast(ChangeServerUrlActivity.this, "输入的地址格式不正确");
            return;
        }

        if(!serverUrl.endsWith("/"))
            serverUrl += "/";

        final String targetUrl = serverUrl;

        //如果URL完全一致不需要修改
        if (targetUrl.equals(mOriginUrl)) {
            finish();
            return;
        }

        mWaitingDialog.setTitle("提示");
        mWaitingDialog.setMessage("正在检查环境...");
        mWaitingDialog.show();
        new AndroidDeferredManager().when(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Runs off the main thread. A false result means the probe did not succeed, while
                // an exception goes to onFail instead.
                return SettingManager.getInstance(ChangeServerUrlActivity.this).tryConnect(targetUrl);
            }

        }).done(new DoneCallback<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                // On false the dialog is closed here. On true it is left open because
                // switchToNewServer reuses it.
                if(!result){
                    if(mWaitingDialog.isShowing()) mWaitingDialog.dismiss();
                    ToastUtils.longToast(ChangeServerUrlActivity.this, "尝试连接失败，请检查地址是否正确配置！");
                }else{
                    //将目标服务器设置成新的
                    AppUtils.setServerUrl(ChangeServerUrlActivity.this, targetUrl);

                    // The new address is saved before the caches are cleared, so a failure during
                    // clearing still leaves the new server selected.
                    switchToNewServer();
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                if(mWaitingDialog.isShowing()) mWaitingDialog.dismiss();
                processException(result);
            }
        });
    }

    /**
     * 切换到新的服务器
     */
    private void switchToNewServer(){
        // The dialog is normally still open from the probe, and it is shown again only if it was
        // closed in between.
        if(!mWaitingDialog.isShowing()) mWaitingDialog.show();
        mWaitingDialog.setMessage("正在切换环境...");

        new AndroidDeferredManager().when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                //删除HTML文件夹
                File htmlDir = new File(VersionManager.getInstance(ChangeServerUrlActivity.this).getHtml5Dir());
                // This step is skipped when no HTML has been downloaded yet.
                if(htmlDir.exists()) FileUtils.deleteFile(htmlDir);

                //删除各种缓存
                MessageManager.getInstance(ChangeServerUrlActivity.this).clearLocalMessages();
                ContactManager.getInstance(ChangeServerUrlActivity.this).clearLocalContacts();
                SystemMenuManager.getInstance(ChangeServerUrlActivity.this).clearLocalMenus();
                UserManager.getInstance(ChangeServerUrlActivity.this).clearLocalSystemUsers();

                //将版本号设置为0.0.0.0，以便重新下载文件
                AppUtils.setHtmlVersionCode(ChangeServerUrlActivity.this, "0.0.0.0");

                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // The screen is finished first, and then logout from the base class follows, only
                // for a signed-in user.
                if(mWaitingDialog.isShowing()) mWaitingDialog.dismiss();
                finish();

                //如果当前有登录用户，则退出登录
                if(!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getToken()))
                    logout();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                // A failure part-way through the cleanup keeps whichever steps already ran, and
                // the new address stays saved.
                if(mWaitingDialog.isShowing()) mWaitingDialog.dismiss();
                processException(result);
            }
        });
    }
}
