package cn.com.garrolix.xrm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.com.garrolix.xrm.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsConsentAndRefusingOpensRestrictedMode() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Hello from C", ((XrmApplication) welcome.getApplication()).stringFromJNI());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        assertTrue(message.getText().toString().contains("《隐私政策》"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(DNWActivity.class.getName(), next.getComponent().getClassName());
    }
}
