/*
 * Drives the app's start-up screens under Robolectric against the test server from ServerTestCase:
 * the welcome screen's consent dialog, the agree and refuse paths, the privacy document screen,
 * the server-address guide and the login screen's web package download. Each test builds its
 * activity fresh and clicks real views or dialog buttons. It then runs the main looper with idle
 * or idleUntil, so that work posted by the click has landed before the assertions. nextStarted
 * reads which activity a screen launched, so a launch can be checked without running the launched
 * screen. Preference keys and toast texts are matched literally, so any change to them breaks
 * these tests.
 */
package cn.com.garrolix.xrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.com.garrolix.corelib.app.CrashHandler;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.app.view.DNWFragment;
import cn.com.garrolix.xrm.guide.GuideServerUrlActivity;
import cn.com.garrolix.xrm.setting.SettingFragment;
import cn.com.garrolix.xrm.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTestCase {

    /**
     * Runs the tasks already queued on the main looper, so that work a click posted there has
     * happened before the next assertion reads its effects.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next intent the activity started and returns its target class name, or null when
     * nothing was started; each call consumes one intent.
     */
    private static String nextStarted(android.app.Activity activity) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchLoadsTheApplicationAndAskForConsent() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Setting up the welcome screen must already have installed CrashHandler as the default
        // uncaught-exception handler and given ActiveAndroid the application context.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals(RuntimeEnvironment.getApplication(), Cache.getContext());

        // The consent dialog is the latest dialog shown, and its message must name the privacy
        // policy.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        assertTrue(message.getText().toString().contains("《隐私政策》"));

        // A launch that only brings the task to the front must finish at once rather than run
        // start-up again.
        Intent front = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class, front).setup().get().isFinishing());
    }

    @Test
    public void agreeingStoresConsentAndOpensLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted, so the looper runs before the stored flag and the launch
        // are read.
        idle();
        // Consent is kept under the key agree_privacy1.0; with a default of false, an unset key
        // reads the same as a refusal.
        assertTrue(PreferenceUtils.getBoolean(welcome, "agree_privacy1.0", false));
        assertEquals(LoginActivity.class.getName(), nextStarted(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void refusingOpensRestrictedModeWhoseTabsAskAgain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(PreferenceUtils.getBoolean(welcome, "agree_privacy1.0", false));
        assertEquals(DNWActivity.class.getName(), nextStarted(welcome));

        // The restricted screen must hold the DNWFragment first and the SettingFragment second,
        // and the indices below depend on that order.
        DNWActivity dnw = Robolectric.buildActivity(DNWActivity.class).setup().get();
        assertTrue(dnw.getSupportFragmentManager().getFragments().get(0) instanceof DNWFragment);
        assertTrue(dnw.getSupportFragmentManager().getFragments().get(1) instanceof SettingFragment);
        // Clearing the recorded dialogs ensures that the dialog checked next came from this tap
        // and not from the welcome screen's consent dialog.
        ShadowDialog.reset();
        dnw.getSupportFragmentManager().getFragments().get(0).getView().performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void privacyLinkShowsTheDocumentFromAssets() {
        // The url extra uses the auxhome scheme; the screen must turn it into text shown in
        // privacy_view, and only the start of that text is checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyWebViewActivity.class)
                .putExtra("url", "auxhome://privacy/shared.html");
        PrivacyWebViewActivity activity = Robolectric.buildActivity(PrivacyWebViewActivity.class, intent).setup().get();
        TextView text = activity.findViewById(R.id.privacy_view);
        assertTrue(text.getText().toString().startsWith("第三方信息共享清单"));
    }

    @Test
    public void guideStoresAReachableAddressAndRefusesOthers() throws Exception {
        GuideServerUrlActivity guide = Robolectric.buildActivity(GuideServerUrlActivity.class).setup().get();
        EditText edit = guide.findViewById(R.id.edt_server_url);

        // An address without a scheme is rejected before any connection is tried, so the toast is
        // there without idling.
        edit.setText("server.example");
        guide.findViewById(R.id.btn_ok).performClick();
        assertEquals("输入的地址格式不正确！", ShadowToast.getTextOfLatestToast());

        // Port 1 on the loopback address refuses connections, so this toast only appears after the
        // background attempt's result has been run on the looper.
        edit.setText("http://127.0.0.1:1");
        guide.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> "尝试连接失败，请检查地址是否正确配置！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("尝试连接失败，请检查地址是否正确配置！", ShadowToast.getTextOfLatestToast());

        String url = server.url();
        // The last character of server.url() is dropped from the input, yet the stored address
        // must equal the full url, so saving has to restore that character.
        edit.setText(url.substring(0, url.length() - 1));
        guide.findViewById(R.id.btn_ok).performClick();
        idleUntil(guide::isFinishing);
        assertEquals(url, AppUtils.getServerUrl(guide));
        assertEquals(LoginActivity.class.getName(), nextStarted(guide));
    }

    @Test
    public void firstLoginScreenDownloadsTheNewerWebPackageThenOffersTheApp() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A page of an earlier package that the newer one dropped.
        File dropped = new File(login.getFilesDir(), "www/old/dropped.html");
        // The www directory may not exist yet, so its parents are created before the file.
        dropped.getParentFile().mkdirs();
        dropped.createNewFile();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The notice is itself an AlertDialog, so the wait requires a different dialog, compared
        // by identity, whose message is the upgrade question; String.valueOf keeps a null message
        // from throwing while polling.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != notice && "检查到有新的版本，是否升级？".equals(
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The stored version code becomes that of the package the server offered.
        assertEquals("1.0.1", AppUtils.getHtmlVersionCode(login));
        assertFalse(dropped.exists());

        File index = new File(login.getFilesDir(), "www/index.html");
        // The index page must come from the downloaded package, which contains this version
        // string.
        assertTrue(new String(java.nio.file.Files.readAllBytes(index.toPath()), "UTF-8").contains("web package 1.0.1"));
        assertEquals("检查到有新的版本，是否升级？",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutANewerWebPackageTheShippedOneIsUnpacked() throws Exception {
        server.seed.getJSONObject("web").put("versionCode", "0.0.0.0");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File index = new File(login.getFilesDir(), "www/index.html");
        // Unpacking happens off the main thread, so the test waits for index.html to appear before
        // checking the other file.
        idleUntil(index::exists);
        assertTrue(new File(login.getFilesDir(), "www/clean.html").exists());
        // The stored version code ends up as the seeded 0.0.0.0.
        assertEquals("0.0.0.0", AppUtils.getHtmlVersionCode(login));
    }
}
