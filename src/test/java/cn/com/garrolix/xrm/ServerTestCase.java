/*
 * Before each test, clears process-wide statics, starts an XrmServer and stores its address as the
 * app's server, then stops the server after the test. Subclasses drive the real login screen
 * through openLoginScreen, typeAndLogin and loginAs. They use idleUntil to wait for background
 * work that posts its result to the main looper.
 */
package cn.com.garrolix.xrm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.util.MQTTUtil;
import cn.com.garrolix.xrm.util.PreferenceUtils;
import cn.com.garrolix.xrm.util.PrivacyUtil;
import xrmserver.XrmServer;

/**
 * Runs the server replacement on a free loopback port and points the app at it through its own
 * setting, as a user would in the guide screen.
 */
public abstract class ServerTestCase {
    /**
     * Started fresh for every test; tests edit its seed to shape the answers and read what it
     * received.
     */
    protected XrmServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps the consent, its preferences and the user in statics, which live as long
        // as the process and so outlast one test here.
        clearStatic(PrivacyUtil.class, "sAgreePrivacy");
        // Reflection only reaches these fields while they keep these names and stay static;
        // renaming one breaks the setup of every test.
        clearStatic(PreferenceUtils.class, "preferences");
        // FileProvider keeps each authority's folders, and every test has folders of its own.
        java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // Logging out the shared user stops a token from an earlier test from reaching this one.
        CurrentUser.getInstance().logout();
        server = new XrmServer().start(serverPort());
        // Stored only after start, because the port is known only once the server has bound it.
        AppUtils.setServerUrl(RuntimeEnvironment.getApplication(), server.url());
        // Runs never reach the broker's fixed address: a closed loopback port unless a test
        // starts a broker.
        new ConfigurationManager(RuntimeEnvironment.getApplication()).putString(MQTTUtil.CONFIG_SERVER_URI, "tcp://127.0.0.1:1");
        // The host's part: binding paho's MqttService, which Robolectric leaves to the test.
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        // Registering the binder means the app's bindService for this component receives the paho
        // service built above.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class), mqttService.onBind(new Intent()));
        new MQTTUtil().ReleaseResource();
    }

    /** The server's port; 0 picks a free one. */
    protected int serverPort() {
        return 0;
    }

    /** The login screen after its first-run notice and its update checks. */
    protected LoginActivity openLoginScreen() throws Exception {
        // Counting the waiting dialogs shown before the activity starts lets the wait below tell a
        // new check from dialogs left by an earlier call.
        long checksBefore = waitingDialogsShown();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Once a web package is in place there is no notice, and the check's own dialog is the latest.
        Dialog notice = ShadowDialog.getLatestDialog();
        // WaitingDialog is excluded, so the check's own dialog is never clicked even when it is
        // the latest one.
        if (notice instanceof AlertDialog && !(notice instanceof WaitingDialog) && notice.isShowing()) {
            ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The notice's button runs on the looper's next pass: wait until the check has begun, then
        // until it has ended.
        idleUntil(() -> waitingDialogsShown() > checksBefore);
        // Both waits are needed: waiting only until no WaitingDialog is visible would pass before
        // the check had even begun.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof WaitingDialog && dialog.isShowing()));
        return login;
    }

    private static long waitingDialogsShown() {
        // Counts every WaitingDialog shown in this test, visible or not, so within one test the
        // number only grows.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof WaitingDialog).count();
    }

    /** Types the user and password on the login screen and taps login. */
    protected static void typeAndLogin(LoginActivity login, String code, String password) {
        ((EditText) login.findViewById(R.id.edt_username)).setText(code);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkbox_agree_privacy)).setChecked(true);
        // The privacy box is ticked before the click because the screen refuses to log in without
        // it.
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in through the login screen (no app update offered) and gives the main screen's intent. */
    protected Intent loginAs(String code, String password) throws Exception {
        // Written into the seed before the screen opens, so the version check made on opening
        // already sees it.
        server.seed.getJSONObject("app").put("versionCode", "2.0.292.231221");
        LoginActivity login = openLoginScreen();
        typeAndLogin(login, code, password);
        // A finishing login screen marks success; getNextStartedActivity then gives the intent it
        // started, or null if none was started.
        idleUntil(login::isFinishing);
        return Shadows.shadowOf(login).getNextStartedActivity();
    }

    /**
     * Sets a static field to null whatever its access; an unknown name throws
     * NoSuchFieldException.
     */
    protected static void clearStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs what the main looper holds until background work has posted its result. */
    protected static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        idleUntil(done, 10000);
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between polls, until it holds
     * or the time runs out. It never fails on timeout, so callers assert afterwards. The final
     * idle runs anything posted after the last poll.
     */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
