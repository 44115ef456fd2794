/*
 * Exercises the settings area against the test server. The settings screen and its sub-screens are
 * built for a logged-in account with stored privacy consent. Buttons are clicked and dialogs
 * answered through their buttons. Outcomes are read from toasts, started intents, local files and
 * stores, and the server's record of tokens and requests. Background work is awaited with
 * idleUntil, and timed waits are advanced on the main looper's clock. A WebView shadow, enabled
 * per test, captures the short-lived web views that the wipe flows create, so their pages and
 * settings can be checked.
 */
package cn.com.garrolix.xrm.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.app.PrivacyWebViewActivity;
import cn.com.garrolix.xrm.cache.AccountCacheManager;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.PreferenceUtils;
import cn.com.garrolix.xrm.util.PrivacyUtil;
import xrmserver.XrmServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestCase {

    private static String next(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // Returns null once nothing is queued, so callers can loop on it until the queue is empty.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** Consent given earlier, as the app reads it when it starts. */
    private static void consentGiven() {
        // Stores the agree_privacy1.0 flag, then makes PrivacyUtil read it, as the app does at
        // start-up. A built but never created activity is its argument. Screens built afterwards
        // see consent as given.
        PreferenceUtils.setBoolean(RuntimeEnvironment.getApplication(), "agree_privacy1.0", true);
        PrivacyUtil.isAgreePrivacy(Robolectric.buildActivity(Activity.class).get());
    }

    private SystemSettingActivity openSettings() throws Exception {
        // Login and consent must both be in place before the settings screen is created.
        loginAs("zhangsan", "Pass1234");
        consentGiven();
        return Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsBeforeConsentAskForLoginOrShowThePages() {
        // Uses the settings variant shown before consent, with no login. Password change refuses
        // with a log-in-first toast, while the about, suggestion and privacy pages open, and check
        // update still shows a dialog.
        SystemSettingActivityNoPrivacy settings = Robolectric.buildActivity(SystemSettingActivityNoPrivacy.class).setup().get();
        settings.findViewById(R.id.layout_change_password).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.layout_aboutus).performClick();
        assertEquals(AboutusActivity.class.getName(), next(settings));
        settings.findViewById(R.id.layout_suggestion).performClick();
        assertEquals(SuggestionActivity.class.getName(), next(settings));
        settings.findViewById(R.id.layout_privacy_hased).performClick();
        assertEquals(PrivacyWebViewActivity.class.getName(), next(settings));
        settings.findViewById(R.id.layout_check_update).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /** Keeps the last WebView that loaded a page, so the throw-away ones can be looked at. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives the activity and any web view it drops. It is only set when a
         * page loads, so tests read it after triggering a load.
         */
        static WebView last;
        @RealObject
        WebView real;

        /**
         * Records the real view, then defers to Robolectric's own shadow, so tracking of the last
         * loaded URL keeps working.
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            last = real;
            super.loadUrl(url);
        }

        /**
         * The same for pages loaded from a string, which the consent wipe uses.
         */
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            last = real;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void cleanDataWipesLocalDataAndRunsTheCleanPage() throws Exception {
        // Confirming the wipe removes the files under the files dir and the account cache, and
        // writes www/clean.html back. The size then shows 0.00KB, and that page loads in a
        // JavaScript-enabled WebView.
        SystemSettingActivity settings = openSettings();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File kept = new File(settings.getFilesDir(), "upload/photo.jpg");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        settings.findViewById(R.id.layout_clean_data).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(settings.getString(R.string.clean_success), ShadowToast.getTextOfLatestToast());
        assertFalse(kept.exists());
        assertTrue(new File(settings.getFilesDir(), "www/clean.html").exists());
        assertTrue(AccountCacheManager.listAccountCache(settings).isEmpty());
        assertEquals("0.00KB", ((TextView) settings.findViewById(R.id.txt_data_size_value)).getText().toString());
        WebView web = RecordingWebView.last;
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().endsWith("/www/clean.html"));
        // Robolectric's WebView never calls its client by itself, so onPageFinished is fired by
        // hand. Only then does the view run cleanStorage().
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:cleanStorage()", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** Settings after "check update" found a newer app, with what the download needs granted. */
    private SystemSettingActivity openUpdateOffer() throws Exception {
        SystemSettingActivity settings = openSettings();
        // Seeds a server version above the installed one that the about test reads back, so check
        // update offers an upgrade.
        server.seed.getJSONObject("app").put("versionCode", "2.0.300.240101");
        // Storage and package-install permissions are granted up front, so neither the download
        // nor the hand-off to the installer stops at a permission step.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Shadows.shadowOf(settings.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.findViewById(R.id.layout_check_update).performClick();
        idleUntil(() -> latest() != null && "检查到有新的版本，是否升级？".equals(Shadows.shadowOf(latest()).getMessage().toString()));
        return settings;
    }

    @Test
    public void checkUpdateDownloadsTheOfferedAppAndHandsItToTheInstaller() throws Exception {
        SystemSettingActivity settings = openUpdateOffer();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] install = new Intent[1];
        idleUntil(() -> {
            // Each poll drains started intents until an ACTION_VIEW one appears, skipping any
            // other starts queued before it.
            for (Intent i = Shadows.shadowOf(settings).getNextStartedActivity(); i != null && install[0] == null;
                 i = Shadows.shadowOf(settings).getNextStartedActivity()) {
                install[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            }
            return install[0] != null;
        });
        // The downloaded package is checked in the external files dir. The installer intent must
        // point at it through a content URI of the app's provider, typed as an Android package
        // archive.
        File apk = new File(settings.getExternalFilesDir(null), "GarroLixXmobile.apk");
        assertTrue(apk.length() > 0);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("cn.com.garrolix.xrm.provider", install[0].getData().getAuthority());
        // The installer reads the package through the URI it was handed.
        try (java.io.InputStream in = settings.getContentResolver().openInputStream(install[0].getData())) {
            // Reading through the resolver shows that the provider serves the file: the byte count
            // must equal the file's length.
            assertEquals(apk.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void aFailedUpdateDownloadOffersToRetry() throws Exception {
        SystemSettingActivity settings = openUpdateOffer();
        // Stopping the server after the offer, but before it is accepted, makes the download fail,
        // which must end in the retry dialog.
        server.stop();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> latest() != null && Shadows.shadowOf(latest()).getMessage() != null
                && "下载更新失败！请检查网络".equals(Shadows.shadowOf(latest()).getMessage().toString()));
        assertEquals("下载更新失败！请检查网络", Shadows.shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndLocally() throws Exception {
        SystemSettingActivity settings = openSettings();
        // The token is kept so the server can be asked afterwards whether it still honours it.
        String token = CurrentUser.getInstance().getToken();
        settings.findViewById(R.id.layout_login_out).performClick();
        // In this dialog, the negative button is the one that carries out the logout.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(settings::isFinishing);
        // Skips starts queued before the login screen. Each check only peeks, so the login intent
        // itself stays queued for the assertion below.
        while (Shadows.shadowOf(settings).peekNextStartedActivity() != null
                && !LoginActivity.class.getName().equals(Shadows.shadowOf(settings).peekNextStartedActivity().getComponent() == null
                ? null : Shadows.shadowOf(settings).peekNextStartedActivity().getComponent().getClassName())) {
            next(settings);
        }
        assertEquals("成功登出", ShadowToast.getTextOfLatestToast());
        // The last user is kept locally but flagged as logged off, and the in-memory token is
        // cleared.
        assertEquals(1, SystemUserModel.getLastLoginSystemUser().getLogOff());
        assertNull(CurrentUser.getInstance().getToken());
        assertEquals(LoginActivity.class.getName(), next(settings));
        assertFalse(server.tokenIsLive(token));
    }

    @Test
    public void threeQuickTapsOnTheTitleOpenDeveloperMode() throws Exception {
        SystemSettingActivity settings = openSettings();
        TextView title = settings.findViewById(R.id.txt_settting);
        while (next(settings) != null) {
            // earlier starts, such as the permission request
        }
        // Two taps open nothing. The third opens developer mode and stores the flag on the last
        // login user.
        title.performClick();
        title.performClick();
        assertNull(next(settings));
        title.performClick();
        assertEquals(DeveloperActivity.class.getName(), next(settings));
        assertEquals(1, SystemUserModel.getLastLoginSystemUser().getIsDevelop());
    }

    @Test
    public void developerSettingsKeepTheirFlagsAndReachTheServerSwitch() throws Exception {
        loginAs("zhangsan", "Pass1234");
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // With no push registration in the test, the label reads as not registered.
        assertEquals("未注册", ((TextView) developer.findViewById(R.id.chk_jpush_registed)).getText().toString());
        // The HTML debug toggle is written through to the flag that AppUtils reads.
        developer.findViewById(R.id.chk_html5_debuggable).performClick();
        assertTrue(AppUtils.isHtmlDebuggable(developer));
        developer.findViewById(R.id.layout_server).performClick();
        assertEquals(ChangeServerUrlActivity.class.getName(), next(developer));
        // Closing developer mode finishes with RESULT_OK and a status of 0. The -1 default tells a
        // missing extra apart from that 0.
        developer.findViewById(R.id.layout_close_develop).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(developer).getResultCode());
        assertEquals(0, Shadows.shadowOf(developer).getResultIntent().getIntExtra(DeveloperActivity.EXTRA_DEVELOP_STATUS, -1));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void withdrawingConsentWaitsTenSecondsThenWipesAndLogsOut() throws Exception {
        loginAs("zhangsan", "Pass1234");
        consentGiven();
        String token = CurrentUser.getInstance().getToken();
        PrivacySettingActivity privacy = Robolectric.buildActivity(PrivacySettingActivity.class).setup().get();
        // The camera row sends the user to the system app-details settings page.
        privacy.findViewById(R.id.layout_camera).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(privacy));

        privacy.findViewById(R.id.cancel_my_agree).performClick();
        AlertDialog confirm = latest();
        // The confirm button starts disabled and is enabled after ten seconds on the main looper's
        // clock. The looper is advanced by exactly that.
        assertFalse(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming wipes local data and logs out. The wait is on the toast that ends the wipe.
        idleUntil(() -> "数据清理完毕".equals(ShadowToast.getTextOfLatestToast()));
        // The screen then ends the process after a second; its waiting thread is stopped here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The prefix match also catches the screen's nested and anonymous classes, whose
                // names start with the screen's own name.
                if (frame.getClassName().startsWith(PrivacySettingActivity.class.getName())) {
                    thread.interrupt();
                }
            }
        }
        // Afterwards the www folder is gone, the last login user is removed, and the server no
        // longer honours the saved token.
        assertFalse(new File(privacy.getFilesDir(), "www").exists());
        // The clean page, read before its folder went, still runs its script.
        assertTrue(RecordingWebView.last.getSettings().getJavaScriptEnabled());
        // That page was loaded from a string, not a URL, so its script is looked for in the loaded
        // data.
        assertTrue(Shadows.shadowOf(RecordingWebView.last).getLastLoadDataWithBaseURL().data.contains("function cleanStorage()"));
        assertNull(SystemUserModel.getLastLoginSystemUser());
        assertFalse(server.tokenIsLive(token));
    }

    @Test
    public void changePasswordChecksItsFieldsThenChangesItOnTheServer() throws Exception {
        loginAs("zhangsan", "Pass1234");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText old = screen.findViewById(R.id.edtOldPassword);
        EditText fresh = screen.findViewById(R.id.edtNewPassword);
        EditText again = screen.findViewById(R.id.edtFirmPassword);
        // Each row holds old, new, confirm and the expected toast. Rows follow the order the
        // screen checks in, so each triggers only its own message: empty old, empty new, mismatch,
        // then new equal to old.
        String[][] cases = {
                {"", "", "", "原密码不能为空!"},
                {"Pass1234", "", "", "新密码不能为空!"},
                {"Pass1234", "New1234", "New12345", "密码输入不一致!"},
                {"Pass1234", "Pass1234", "Pass1234", "新密码不能与旧密码相同!"},
        };
        for (String[] c : cases) {
            old.setText(c[0]);
            fresh.setText(c[1]);
            again.setText(c[2]);
            screen.findViewById(R.id.btn_changePassword).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Every local check passes here, so it is the server that catches the wrong old password.
        old.setText("Wrong123");
        fresh.setText("New1234");
        again.setText("New1234");
        screen.findViewById(R.id.btn_changePassword).performClick();
        idleUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        old.setText("Pass1234");
        screen.findViewById(R.id.btn_changePassword).performClick();
        idleUntil(screen::isFinishing);
        assertEquals("修改成功，下次登录请使用新密码。", ShadowToast.getTextOfLatestToast());
        // Success clears the remembered password to an empty string, so the next login asks for
        // the new one.
        assertEquals("", SystemUserModel.getLastLoginSystemUser().getPassword());
        assertTrue(server.checkPassword("zhangsan", "New1234"));
    }

    @Test
    public void changeServerSwitchesClearsLocalDataAndLogsOut() throws Exception {
        loginAs("zhangsan", "Pass1234");
        // A second server on an ephemeral port. The finally block stops it even when an assertion
        // fails.
        XrmServer other = new XrmServer().start(0);
        try {
            ChangeServerUrlActivity screen = Robolectric.buildActivity(ChangeServerUrlActivity.class).setup().get();
            EditText url = screen.findViewById(R.id.edt_server_url);
            url.setText("ftp://server");
            screen.changeServerUrl(null);
            assertEquals("输入的地址格式不正确", ShadowToast.getTextOfLatestToast());

            // Switching to the live second server saves its address, removes the www folder and
            // ends the session.
            url.setText(other.url());
            screen.changeServerUrl(null);
            idleUntil(screen::isFinishing);
            assertEquals(other.url(), AppUtils.getServerUrl(screen));
            assertFalse(new File(screen.getFilesDir(), "www").exists());
            assertNull(SystemUserModel.getLastLoginSystemUser());
            assertNull(CurrentUser.getInstance().getToken());
        } finally {
            other.stop();
        }
    }

    @Test
    public void suggestionAndTelephoneReachTheServer() throws Exception {
        loginAs("zhangsan", "Pass1234");
        SuggestionActivity suggestion = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        ((EditText) suggestion.findViewById(R.id.edt_suggestion)).setText("希望增加夜间模式");
        // The suggestion is posted as content to api/Setting/save, and the screen finishes.
        suggestion.findViewById(R.id.btn_submit).performClick();
        idleUntil(suggestion::isFinishing);
        assertEquals("希望增加夜间模式", server.received("api/Setting/save").get(0).getString("content"));

        // The telephone screen starts from the number in EXTRA_TELEPHONE. Five digits fail the
        // format check, while an eleven-digit number is accepted and returned with
        // EXTRA_DATA_CHANGED set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeTelephoneActivity.class)
                .putExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE, "13800138000");
        ChangeTelephoneActivity phone = Robolectric.buildActivity(ChangeTelephoneActivity.class, intent).setup().get();
        EditText number = phone.findViewById(R.id.edt_telephone);
        number.setText("12345");
        phone.findViewById(R.id.layout_change_telephone).performClick();
        assertEquals("输入的电话格式不正确", ShadowToast.getTextOfLatestToast());
        number.setText("13912345678");
        phone.findViewById(R.id.layout_change_telephone).performClick();
        idleUntil(phone::isFinishing);
        Intent result = Shadows.shadowOf(phone).getResultIntent();
        assertEquals("13912345678", result.getStringExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE));
        assertTrue(result.getBooleanExtra(ChangeTelephoneActivity.EXTRA_DATA_CHANGED, false));
    }

    @Test
    public void aboutShowsBothVersions() {
        // The version text joins the app's version with the stored HTML version in parentheses, so
        // setting 1.0.1 appends (1.0.1).
        AppUtils.setHtmlVersionCode(RuntimeEnvironment.getApplication(), "1.0.1");
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        assertEquals("2.0.292.231221(1.0.1)", ((TextView) about.findViewById(R.id.txt_version_code)).getText().toString());
    }
}
