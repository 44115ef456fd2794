package cn.com.garrolix.xrm;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.util.PreferenceUtils;
import cn.com.garrolix.xrm.util.PrivacyUtil;
import xrmserver.XrmServer;

/**
 * Runs the server replacement on a free loopback port and points the app at it through its own
 * setting, as a user would in the guide screen.
 */
public abstract class ServerTestCase {
    protected XrmServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps the consent, its preferences and the user in statics, which live as long
        // as the process and so outlast one test here.
        clearStatic(PrivacyUtil.class, "AgreePrivacy");
        clearStatic(PreferenceUtils.class, "preferences");
        CurrentUser.getInstance().logout();
        server = new XrmServer().start(0);
        AppUtils.setServerUrl(RuntimeEnvironment.getApplication(), server.url());
    }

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
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
