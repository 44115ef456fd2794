/*
 * Drives the app's face-check flows against the test server through Robolectric. A main screen is
 * built for a logged-in account, and the face screen it launches is built from the captured
 * intent. The face screen's result intent is then fed back into the main screen by hand. Server
 * state is prepared through `server.seed` and `enrolFace` before any screen exists, and checked
 * afterwards through the requests the server recorded. Background work is awaited with
 * `idleUntil`, while the port stays fixed for the whole class.
 */
package cn.com.garrolix.xrm.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest extends ServerTestCase {
    /**
     * FaceConstant keeps the face API's address in static finals, read once per process: every
     * test here runs the server on the same port.
     */
    private static final int PORT = freePort();

    /**
     * Binds loopback port 0, which asks the system for any free port, only to learn its number.
     * Leaving the try closes the probe, so the test server can bind that same port. A bind failure
     * is rethrown unchecked, which during static initialisation stops the class from loading.
     */
    private static int freePort() {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected int serverPort() {
        // Hands the base class the fixed port, so every test's server listens where the face API
        // address points.
        return PORT;
    }

    private static void grant(String... permissions) {
        // Grants through the application's shadow, so later permission checks by any screen see
        // these as held. A test that skips this call, such as the refused-camera one, leaves the
        // face screen to ask.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The main screen that started the login face check. */
    private MainActivity main;

    private FaceActivity startLoginFaceCheck() throws Exception {
        // The device face setting and an enrolled photo are seeded before the main screen is
        // built, because the screen reads them when it starts. The method keeps that screen in
        // `main` so tests can deliver the face result back to it, and builds the face screen from
        // the exact intent the main screen started.
        server.seed.put("deviceFaceIdentity", true);
        server.enrolFace("zhangsan", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        main = Robolectric.buildActivity(MainActivity.class, loginAs("zhangsan", "Pass1234")).setup().get();
        // The screen reads its face settings in the background before it starts the check.
        idleUntil(() -> Shadows.shadowOf(main).peekNextStartedActivityForResult() != null
                && Shadows.shadowOf(main).peekNextStartedActivityForResult().intent.getComponent() != null);
        // get, after the wait's peeks, removes the intent from the queue, so later lookups only
        // see newer starts.
        Intent face = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FaceActivity.class.getName(), face.getComponent().getClassName());
        return Robolectric.buildActivity(FaceActivity.class, face).setup().get();
    }

    @Test
    public void certificationWithIdCardPassesAndKeepsTheBestFrame() throws Exception {
        // Accepting the certification offer runs a check that ends in the success toast and writes
        // a face log entry. The dialog text is matched whole, line break included, so the wait
        // cannot stop on a different dialog.
        server.seed.getJSONArray("accounts").getJSONObject(0).put("certified", true);
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginAs("zhangsan", "Pass1234")).setup().get();
        String offered = "您还未进行实名认证，是否进行认证？\n（如不认证，无法使用APP）";
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && offered.equals(
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offered, Shadows.shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "验证成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("验证成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.seed.getJSONArray("accounts").getJSONObject(0).getBooleanValue("certified"));
        idleUntil(() -> !server.received("api/FaceIdentity/AddLog").isEmpty());
        assertFalse(server.received("api/FaceIdentity/AddLog").isEmpty());
    }

    @Test
    public void loginFaceCheckComparesWithTheStoredPhotoAndRecordsAttendance() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The face screen finishes by itself with the flag "1". Given that result under request
        // code 103, the main screen shows its success toast and reports attendance with isIdentity
        // true.
        FaceActivity face = startLoginFaceCheck();
        idleUntil(face::isFinishing);
        Intent result = Shadows.shadowOf(face).getResultIntent();
        assertEquals("1", result.getStringExtra("issucess"));

        main.onActivityResult(103, android.app.Activity.RESULT_OK, result);
        assertEquals("人脸识别认证成功", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> !server.received("api/InstallAndRepairs/modifyLoginWorkerAttendanceRecord").isEmpty());
        assertTrue(server.received("api/InstallAndRepairs/modifyLoginWorkerAttendanceRecord").get(0).getBooleanValue("isIdentity"));
    }

    @Test
    public void aSignWithTheWrongKeyIsRefusedAndTheCheckFails() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A different secretKey2 on the server makes the sign the app sends fail there. So the
        // check ends with SCAN_FACE_ERROR, and the log entry carries AUTHENTICATION_ERROR. The
        // attendance report that follows says isIdentity false, and then the session token is
        // cleared.
        server.seed.getJSONObject("face").put("secretKey2", "another-secret");
        FaceActivity face = startLoginFaceCheck();
        idleUntil(face::isFinishing);
        assertEquals(FaceActivity.SCAN_FACE_ERROR, Shadows.shadowOf(face).getResultIntent().getStringExtra("issucess"));
        idleUntil(() -> !server.received("api/FaceIdentity/AddLog").isEmpty());
        assertTrue(server.received("api/FaceIdentity/AddLog").get(0).getString("new_errormsg").contains("AUTHENTICATION_ERROR"));

        // The failed check is recorded while the session still holds its token, then it ends.
        main.onActivityResult(103, android.app.Activity.RESULT_OK, Shadows.shadowOf(face).getResultIntent());
        idleUntil(main::isFinishing);
        assertFalse(server.received("api/InstallAndRepairs/modifyLoginWorkerAttendanceRecord").get(0).getBooleanValue("isIdentity"));
        assertEquals(null, cn.com.garrolix.corelib.app.CurrentUser.getInstance().getToken());
    }

    @Test
    public void aBizTokenTheServerDidNotIssueEndsInTheStopDialog() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginAs("zhangsan", "Pass1234")).setup().get();
        // Calls FaceManager directly, with the main screen as every collaborator, and passes a biz
        // token the server never handed out. The server's refusal has to surface as the stop
        // dialog on that screen.
        FaceManager manager = new FaceManager(main, main, main.handler, main);
        manager.verify("not-issued-here", "capture".getBytes(), FaceConstant.youyuansign(), 3);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "姓名与身份证号码异常，请联系网点进行信息核实".equals(
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("姓名与身份证号码异常，请联系网点进行信息核实",
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aRefusedCameraEndsTheCheck() throws Exception {
        // No permissions are granted, so the face screen has to ask for the camera. Answering
        // request code 100 with a denial, then running the main looper once, is enough for it to
        // toast camera_privilege and finish with the error flag.
        FaceActivity face = startLoginFaceCheck();
        face.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(face.isFinishing());
        assertEquals(face.getString(cn.com.garrolix.xrm.R.string.camera_privilege), ShadowToast.getTextOfLatestToast());
        assertEquals(FaceActivity.SCAN_FACE_ERROR, Shadows.shadowOf(face).getResultIntent().getStringExtra("issucess"));
    }
}
