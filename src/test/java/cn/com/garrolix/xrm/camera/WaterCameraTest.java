/*
 * Exercises the watermark camera screen, its photo preview and CameraManager under Robolectric.
 * The location client is shadowed to report a failed fix at once, and per test the camera is
 * shadowed either to return a real JPEG or to fail on open. backCamera registers one back camera
 * as id 0 and sets the current user's nick name, which the screens show. lookupsEnd joins every
 * thread still running the screen's code and drains the main looper, so that late results land in
 * the test that caused them. Flash and zoom are checked on the Camera the activity holds, read
 * from its mCamera field by reflection.
 */
package cn.com.garrolix.xrm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.ServerTestCase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaterCameraTest.OfflineLocationClient.class)
public class WaterCameraTest extends ServerTestCase {

    /**
     * The AMap location service can't be reached here: this client answers as the SDK does
     * without a network, with a failed fix, and makes no connection of its own.
     */
    @Implements(AMapLocationClient.class)
    public static class OfflineLocationClient {
        /**
         * Kept by setLocationListener so that startLocation can answer it; the listener must
         * therefore be set before startLocation is called.
         */
        private AMapLocationListener listener;

        /**
         * An empty constructor, so none of the SDK's own setup runs.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        /**
         * The privacy consent calls are accepted and ignored.
         */
        @Implementation
        protected static void updatePrivacyAgree(Context context, boolean agree) {
        }

        @Implementation
        protected static void updatePrivacyShow(Context context, boolean show, boolean contains) {
        }

        @Implementation
        protected void setLocationOption(AMapLocationClientOption option) {
        }

        @Implementation
        protected void setLocationListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        /**
         * Answers at once, on the caller's thread, with a fix whose error code is a connection
         * failure.
         */
        @Implementation
        protected void startLocation() {
            AMapLocation failed = new AMapLocation("");
            failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
            listener.onLocationChanged(failed);
        }

        @Implementation
        protected void stopLocation() {
        }

        @Implementation
        protected void onDestroy() {
        }
    }

    /** Robolectric's camera hands over empty pictures; this one hands over a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        Camera real;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 40×30 bitmap of one colour, compressed at quality 90, gives JPEG bytes that the
            // screen can decode and watermark.
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF336699);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The shutter callback must be non-null; it runs before the JPEG callback, both inside
            // takePicture, and the raw callback is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** A camera that can't be opened. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        /**
         * Every open throws, and the exception's message is what the screen appends to its failure
         * toast.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void backCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back with orientation 90; tests that need a front camera add id 1
        // themselves.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The nick name is the name that both the camera screen and the preview are expected to
        // show.
        CurrentUser.getInstance().setNickName("张三");
    }

    /** Each screen looks its place up on threads of its own: their answers land in this test, not the next. */
    @After
    public void lookupsEnd() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The prefix also matches the activity's nested and anonymous classes, whose names
                // start with the outer class name.
                if (frame.getClassName().startsWith(WaterCameraActivity.class.getName())) {
                    // Waits with no time limit; break stops scanning this thread's frames once one
                    // has matched.
                    thread.join();
                    break;
                }
            }
        }
        // Runs whatever those threads posted to the main looper before the next test begins.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The three extras that the screen must hand back unchanged in its result.
     */
    private static Intent caller() {
        return new Intent(RuntimeEnvironment.getApplication(), WaterCameraActivity.class)
                .putExtra("imageId", "img-7").putExtra("imageInfo", "安装前").putExtra("imageLocal", "1");
    }

    private static void tap(WaterCameraActivity camera, int id) throws Exception {
        ((android.view.View) camera.findViewById(id)).performClick();
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void aPictureComesBackToTheCallerWithItsExtrasAndAWatermarkedFile() throws Exception {
        WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, caller()).setup().get();
        assertEquals("张三", ((TextView) camera.findViewById(R.id.tv_name)).getText().toString());
        tap(camera, R.id.take_pic);
        // Capturing, watermarking and opening the preview for a result cross threads, so the wait
        // allows 20 seconds.
        idleUntil(() -> Shadows.shadowOf(camera).peekNextStartedActivityForResult() != null, 20000);
        Intent preview = Shadows.shadowOf(camera).getNextStartedActivityForResult().intent;
        // The preview receives the watermark fields as a serialized WaterCameraParamsModel under
        // the model extra.
        WaterCameraParamsModel model = (WaterCameraParamsModel) preview.getSerializableExtra("model");
        assertEquals("张三", model.getName());
        // Without a fix the watermark drops the address and the screen says what to check.
        assertEquals("", model.getLocation());
        // The no-fix toast is matched exactly, line breaks included.
        assertTrue(ShadowToast.showedToast("1、请在“设置”允许晴川服务获取定位权限\n2、检查手机定位服务是否开启\n3、检查网络状况是否良好"));
        assertEquals("", ((TextView) camera.findViewById(R.id.tv_location)).getText().toString());

        // The preview is built from the very intent the camera screen started, as it would be
        // delivered.
        PhotoPreviewActivity shown = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup().get();
        assertEquals("张三", ((TextView) shown.findViewById(R.id.pre_tv_name)).getText().toString());
        assertEquals(model.getHour(), ((TextView) shown.findViewById(R.id.pre_tv_hour)).getText().toString());
        File photo = new File(shown.getFilesDir(), "camara_img.jpg");
        long taken = photo.lastModified();
        // Using the photo must finish the preview and leave camara_img.jpg non-empty in the files
        // directory.
        shown.findViewById(R.id.btn_usephoto).performClick();
        assertTrue(shown.isFinishing());
        assertTrue(photo.exists() && photo.length() > 0);

        int code = Shadows.shadowOf(shown).getResultCode();
        // Handing the preview's result code back makes the camera screen answer its own caller
        // with RESULT_OK and the extras from caller().
        Shadows.shadowOf(camera).receiveResult(preview, code, null);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
        Intent result = Shadows.shadowOf(camera).getResultIntent();
        assertEquals("img-7", result.getStringExtra(WaterCameraActivity.IMAGE_ID));
        assertEquals("安装前", result.getStringExtra(WaterCameraActivity.IMAGE_INFO));
        assertEquals("1", result.getStringExtra(WaterCameraActivity.IMAGE_LOCAL));
    }

    @Test
    public void cancelReturnsIsCancelAndAnUndecodablePictureIsKept() throws Exception {
        // Making the factory reject invalid image data turns the default shadow camera's empty
        // picture into a decode failure.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, caller()).setup().get();
        tap(camera, R.id.take_pic);
        File uploads = new File(camera.getFilesDir(), "upload");
        // The failed capture is kept in upload under a name starting with failed-img-; list()
        // returns null until that directory exists.
        idleUntil(() -> uploads.list() != null && uploads.list().length == 1, 10000);
        assertTrue(uploads.list()[0].startsWith("failed-img-"));
        assertTrue(ShadowToast.showedToast("生成照片出错，请重试。图片编码失败！可能原因为内存不足，请退出app释放内存后重试！"));

        tap(camera, R.id.btn_cancel);
        // Cancel must set IS_CANCEL to true on the result intent.
        assertTrue(Shadows.shadowOf(camera).getResultIntent().getBooleanExtra(WaterCameraActivity.IS_CANCEL, false));
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void aCameraThatFailsToOpenClosesTheScreen() {
        WaterCameraActivity camera = Robolectric.buildActivity(WaterCameraActivity.class, caller()).setup().get();
        // The failure toast and the finish are posted, so the main looper runs before they are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(camera.isFinishing());
        assertTrue(ShadowToast.showedToast("打开相机失败，请重试Fail to connect to camera service"));
    }

    /**
     * Reads the private mCamera field, so that tests can inspect and change the parameters of the
     * camera the activity really holds.
     */
    private static Camera cameraOf(WaterCameraActivity activity) throws Exception {
        java.lang.reflect.Field field = WaterCameraActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    /**
     * Builds a two-pointer event with both fingers at y 0 and the second one spacing pixels to the
     * right of the first, so the distance between the fingers equals spacing.
     */
    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two pointer ids must differ: the first stays 0 and the second becomes 1.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[1].x = 100 + spacing;
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadingFingersAtMaximumZoomStaysThere() throws Exception {
        WaterCameraActivity activity = Robolectric.buildActivity(WaterCameraActivity.class, caller()).setup().get();
        Camera camera = cameraOf(activity);
        Camera.Parameters params = camera.getParameters();
        // Zoom support and a maximum of 2 are set through raw parameter keys, with the zoom
        // already at that maximum.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom", "2");
        camera.setParameters(params);
        View overlay = activity.findViewById(R.id.take_pic).getRootView().findViewById(R.id.camera_light_area);
        // The touch events go to the parent of camera_light_area.
        overlay = (View) overlay.getParent();
        // A second finger going down, its index 1 packed into the action through
        // ACTION_POINTER_INDEX_SHIFT, 100 pixels from the first.
        overlay.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // Spreading to 200 would zoom in, but the zoom is already at its maximum of 2 and must
        // stay there.
        overlay.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200));
        assertEquals(2, camera.getParameters().getZoom());
        // Closing the fingers from 200 to 150 brings the zoom down one step, to 1.
        overlay.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 150));
        assertEquals(1, camera.getParameters().getZoom());
    }

    @Test
    public void backToTheRearCameraTheFlashIsAutoAndSaysSo() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at id 1 gives change_camera something to switch to.
        ShadowCamera.addCameraInfo(1, front);
        WaterCameraActivity activity = Robolectric.buildActivity(WaterCameraActivity.class, caller()).setup().get();
        TextView label = activity.findViewById(R.id.text_camera_light);
        // One tap on the flash area, starting from the initial mode, must set the label to close.
        tap(activity, R.id.camera_light_area);
        assertEquals(activity.getString(R.string.close), label.getText().toString());
        tap(activity, R.id.change_camera);
        // While the front camera is in use, the flash control is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_light_area).getVisibility());
        // Switching back to the rear camera must reset the flash to auto, in both the label and
        // the camera parameter, instead of keeping the earlier choice.
        tap(activity, R.id.change_camera);
        assertEquals(activity.getString(R.string.auto), label.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, cameraOf(activity).getParameters().getFlashMode());
    }

    @Test
    public void theChosenFlashStaysWhenTheCameraIsOpenedAgain() throws Exception {
        org.robolectric.android.controller.ActivityController<WaterCameraActivity> controller =
                Robolectric.buildActivity(WaterCameraActivity.class, caller()).setup();
        tap(controller.get(), R.id.camera_light_area);
        controller.pause();
        // Opened again, the camera starts from its own default flash mode.
        Camera fresh = Camera.open(0);
        Camera.Parameters defaults = fresh.getParameters();
        // Saving auto into camera 0 means that an off flash after resume can only come from the
        // choice the screen kept across the pause.
        defaults.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        fresh.setParameters(defaults);
        fresh.release();
        controller.resume();
        // Resuming reopens the camera, which must come back with the off flash chosen before the
        // pause.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraOf(controller.get()).getParameters().getFlashMode());
    }

    @Test
    public void cameraManagerCapturesThroughTheFileProvider() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager manager = new CameraManager(caller);
        // takephoto must start an image-capture intent for a result whose EXTRA_OUTPUT is a
        // content URI under the app's provider authority.
        manager.takephoto();
        Intent capture = Shadows.shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        android.net.Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("cn.com.garrolix.xrm.provider", output.getAuthority());
        // The camera app writes the capture through the URI it was handed.
        try (java.io.OutputStream out = caller.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 7});
        }
        // The three bytes written through the URI show up as the length of getmCameraFile, so the
        // URI leads to that file.
        assertEquals(3, manager.getmCameraFile().length());

        // The crop app writes its result through the URI it is handed too.
        manager.startPhotoZoom(output);
        android.net.Uri cropped = Shadows.shadowOf(caller).getNextStartedActivityForResult().intent
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", cropped.getScheme());
        try (java.io.OutputStream out = caller.getContentResolver().openOutputStream(cropped)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        }
        // The two bytes written through the crop URI show up as the crop file's length.
        assertEquals(2, manager.getmCropFile().length());
    }
}
