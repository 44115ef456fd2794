/*
 * The start command (README): starts the server replacement and the MQTT broker on loopback,
 * then the app in its host here,
 * Robolectric, the way Android does (the application class and the launcher activity that the
 * manifest names), pointed at that server, and prints what the launch screen shows.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package xrmserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.util.MQTTUtil;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        XrmServer server = new XrmServer().start(0);
        Broker broker = new Broker().start();
        try {
            AppUtils.setServerUrl(RuntimeEnvironment.getApplication(), server.url());
            new ConfigurationManager(RuntimeEnvironment.getApplication()).putString(MQTTUtil.CONFIG_SERVER_URI, broker.uri());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            // Takes only the first launcher activity, while on a device every activity that
            // matches MAIN and LAUNCHER gets its own launcher entry.
            String name = found.get(0).activityInfo.name;
            launcher.setClassName(RuntimeEnvironment.getApplication(), name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

            StringBuilder out = new StringBuilder();
            out.append("application: ").append(RuntimeEnvironment.getApplication().getClass().getName()).append('\n');
            out.append("server: ").append(server.url()).append('\n');
            out.append("mqtt broker: ").append(broker.uri()).append('\n');
            out.append("launch screen: ").append(name).append('\n');
            texts(activity.getWindow().getDecorView(), out);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.append("dialog:\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
            System.out.println(out);
        } finally {
            broker.stop();
            server.stop();
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
