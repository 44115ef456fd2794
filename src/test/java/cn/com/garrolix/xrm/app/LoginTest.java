/*
 * Robolectric tests of the login flow against the local XrmServer. They cover a successful login
 * and what it stores, the screen's own field checks, a refused role, a login already held by
 * another device, and the gray server named in the version answer. They also cover a remembered
 * user, the web package download task, token refresh and the redirect of a page opened without a
 * token. The tests work through the real LoginActivity and its dialogs.
 */
package cn.com.garrolix.xrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.cache.AccountCacheManager;
import cn.com.garrolix.xrm.setting.AboutusActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.TokenRefreshUtil;
import cn.com.garrolix.xrm.version.HtmlDownloadTask;

import java.io.File;
import xrmserver.XrmServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestCase {

    @Before
    public void offerNoAppUpdate() {
        // JUnit runs the superclass's @Before method first, so server is already started when the
        // seed is changed here.
        server.seed.getJSONObject("app").put("versionCode", "2.0.292.231221");
    }

    @Test
    public void loginSavesTheUserAndOpensTheMainScreen() throws Exception {
        Intent main = loginAs("zhangsan", "Pass1234");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        CurrentUser user = CurrentUser.getInstance();
        // These values come from the server's seed for the user who logged in.
        assertEquals("8f1c2a6e-3b7d-4e51-9a0c-5d2e7f9b1c30", user.getId());
        assertEquals("张三", user.getNickName());
        assertNotNull(user.getToken());
        SystemUserModel saved = SystemUserModel.getLastLoginSystemUser();
        // The saved code is the typed name, then 0, then the device id, joined by '#'; after a
        // confirmed takeover, below, the middle field becomes 1.
        assertTrue(saved.getSystemUserCode().startsWith("zhangsan#0#"));
        assertEquals("杭州西湖服务网点",
                AccountCacheManager.listAccountCache(RuntimeEnvironment.getApplication()).get("zhangsan").getDepartName());
        // The point-login report is sent in the background, so the test waits until the server has
        // recorded one.
        idleUntil(() -> !server.received("api/mobile_device/point/login").isEmpty());
        assertEquals("zhangsan", server.received("api/mobile_device/point/login").get(0).getString("name"));
    }

    @Test
    public void theScreenChecksItsFieldsBeforeCallingTheServer() throws Exception {
        LoginActivity login = openLoginScreen();
        // The checks run in a fixed order, privacy, then user name, then password, and each stops
        // the click with a toast before any request is made.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.please_agree_privacy_info), ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.checkbox_agree_privacy)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.username_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edt_username)).setText("zhangsan");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.password_hint), ShadowToast.getTextOfLatestToast());
        // A null token shows that no login request succeeded.
        assertNull(CurrentUser.getInstance().getToken());
    }

    @Test
    public void anInformationClerkMayNotLogIn() throws Exception {
        LoginActivity login = openLoginScreen();
        // The form carries reserved characters of the password as they are.
        typeAndLogin(login, "lisi", "Pass&56+78");
        // The screen shows this refusal as a toast and stays open.
        idleUntil(() -> "信息员不允许登录APP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("信息员不允许登录APP", ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void aLoginHeldElsewhereAsksAndThenLogsInWithTheServersVersion() throws Exception {
        LoginActivity login = openLoginScreen();
        // Logging in first under a code with another device id makes the server hold a session for
        // this user elsewhere, so the screen's login then asks for confirmation.
        AuthenticationManager.getInstance(login).authSync("zhangsan#0#another-device", "Pass1234");
        typeAndLogin(login, "zhangsan", "Pass1234");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "该账号已在其他设备登录，是否继续登录？".equals(
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming logs in anyway; the middle field of the saved code then reads 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(login::isFinishing);
        assertTrue(SystemUserModel.getLastLoginSystemUser().getSystemUserCode().startsWith("zhangsan#1#"));
    }

    @Test
    public void theGrayServerTheVersionAnswerNamesIsUsedUntilWithdrawn() throws Exception {
        // A second server acts as the gray one; its own seed also needs the version code so that
        // opening the login screen against it offers no update.
        XrmServer gray = new XrmServer().start(0);
        try {
            gray.seed.getJSONObject("app").put("versionCode", "2.0.292.231221");
            // The main server's version answer names the gray address, and opening the login
            // screen stores it as the current server.
            server.seed.put("serviceUrl", gray.url());
            openLoginScreen();
            assertEquals(gray.url(), AppUtils.getServerUrl(RuntimeEnvironment.getApplication()));
            // An empty serviceUrl in a later answer withdraws the gray address, and getServerUrl
            // returns the main server again.
            server.seed.put("serviceUrl", "");
            openLoginScreen();
            assertEquals(server.url(), AppUtils.getServerUrl(RuntimeEnvironment.getApplication()));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the extra server
            // running.
            gray.stop();
        }
    }

    @Test
    public void aRememberedUserIsFilledInAgain() throws Exception {
        LoginActivity first = openLoginScreen();
        ((EditText) first.findViewById(R.id.edt_username)).setText("zhangsan");
        ((EditText) first.findViewById(R.id.edt_password)).setText("Pass1234");
        ((CheckBox) first.findViewById(R.id.chk_remember_password)).setChecked(true);
        ((CheckBox) first.findViewById(R.id.checkbox_agree_privacy)).setChecked(true);
        first.findViewById(R.id.btn_login).performClick();
        idleUntil(first::isFinishing);

        LoginActivity again = openLoginScreen();
        // A remembered user who did not log out is logged in again by itself.
        idleUntil(again::isFinishing);
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The name field is an AutoCompleteTextView whose suggestions come from the cached
        // accounts.
        AutoCompleteTextView user = again.findViewById(R.id.edt_username);
        EditText password = again.findViewById(R.id.edt_password);
        assertEquals("zhangsan", user.getText().toString());
        // The filled-in name filters the cached accounts that the arrow shows.
        idleUntil(() -> user.getAdapter().getCount() > 0);
        assertEquals("zhangsan", user.getAdapter().getItem(0));
        // Changing the name to one that is not remembered clears the password, and typing the
        // remembered name back fills it in again.
        user.setText("zhangsa");
        assertEquals("", password.getText().toString());
        user.setText("zhangsan");
        assertEquals("Pass1234", password.getText().toString());
    }

    @Test
    public void theWebPackageTaskShowsItsProgressAndTellsAFailure() throws Exception {
        AboutusActivity screen = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        // The task downloads from the base class's server; the activity only serves as the context
        // for its dialog and toasts.
        HtmlDownloadTask task = new HtmlDownloadTask(screen);
        task.execute();
        idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberProgressBar bar = dialog.findViewById(R.id.pb_download_progress);
        // After a successful download the bar is full, the label reads 100%, and the package's
        // index.html is in place under www in the files folder.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.txt_download_progress)).getText().toString());
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(screen.getFilesDir(), "www/index.html").exists());

        // A server that can't be reached: the screen says why, not that it finished.
        AppUtils.setServerUrl(screen, "http://127.0.0.1:1/");
        HtmlDownloadTask failing = new HtmlDownloadTask(screen);
        failing.execute();
        idleUntil(() -> failing.getStatus() == AsyncTask.Status.FINISHED);
        // The failure toast names the unreachable host and port.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:1"));
    }

    @Test
    public void theRefreshTokenGivesANewPair() throws Exception {
        // The login screen only provides a context here; authSync is called directly with a code
        // in the name#version#device form.
        AccessTokenModel first = AuthenticationManager.getInstance(openLoginScreen()).authSync("zhangsan#0#d", "Pass1234");
        RestClient client = new RestClient(RuntimeEnvironment.getApplication());
        // A form-encoded refresh_token grant built from the first pair's refresh token.
        String grant = "grant_type=refresh_token&refresh_token=" + first.getRefreshToken();
        AccessTokenModel next = TokenRefreshUtil.getToken(server.url(), client, grant);
        assertNotNull(next.getAccessToken());
    }

    @Test
    public void aScreenWithoutTokenSendsBackToLogin() {
        // With nobody logged in, a route page finishes at once and starts the login screen.
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeWebViewActivity.class)
                        .putExtra("extra.url", "app/user/workerlead")).setup().get();
        assertTrue(page.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The reset-password route is let through without a token, so that page stays open.
        NativeWebViewActivity reset = Robolectric.buildActivity(NativeWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeWebViewActivity.class)
                        .putExtra("extra.url", "/app/resetpassword")).setup().get();
        assertTrue(!reset.isFinishing());
    }
}
