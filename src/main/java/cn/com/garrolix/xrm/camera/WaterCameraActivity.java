/*
 * Runs a full-screen camera screen that takes one photo and stamps it with watermark data: date,
 * time, the current user's nickname and an address from a background location lookup. Each
 * onResume calls retakePhoto, which resets the watermark text, starts the location thread and
 * opens the camera and its preview. The shutter button waits for autofocus, then calls
 * takePicture; PicCallBack decodes the JPEG and hands it to a worker thread. That worker rotates
 * the bitmap, waits for the location thread, saves the file and messages PictureSavedHandler,
 * which opens PhotoPreviewActivity. The static watermark strings are shared: the location thread
 * writes them and the handler reads them. mCamera is opened and released across the lifecycle and
 * surface callbacks.
 */
package cn.com.garrolix.xrm.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.math.MathUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CrashHandler;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.location.AmapClientFactory;
import cn.com.garrolix.corelib.utils.ImageUtils2;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.DeviceUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;
import com.aux_home.appcss.experimental.util.UploadUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the preview surface's callback, so surface creation, resizing and destruction
 * drive camera opening, size selection and release.
 */
public class WaterCameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    public static final String TAG = "WATER";
    private static final Logger LOGGER = LoggerFactory.getLogger(WaterCameraActivity.class);
    /**
     * onActivityResult compares the result code, not the request code, with USE_CAMERA_PHOTO (98).
     * REQUEST_TAKE_PHOTO (99) is the request code used to launch the preview screen.
     */
    public static final int USE_CAMERA_PHOTO = 98;
    public static final int REQUEST_TAKE_PHOTO = 99;
    /**
     * Set to true in the result Intent only by cancelTakePhoto, which still uses RESULT_OK, so
     * callers must read this extra to tell a cancel from a capture.
     */
    public static final String IS_CANCEL = "isCancel";

    private static final int RC_LOCATION_PERM = 123;
    private static final int RC_CAMERA_PERM = 124;
    /**
     * 关于图片的标识
     */
    public static final String IMAGE_ID = "imageId";
    /**
     * IMAGE_INFO and IMAGE_LOCAL are read from the launching Intent and copied back unchanged into
     * the result when the preview returns USE_CAMERA_PHOTO.
     */
    public static final String IMAGE_INFO = "imageInfo";
    public static final String IMAGE_LOCAL = "imageLocal";
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private int cameraCount;
    /**
     * 0 selects camera id 0 and 1 selects camera id 1. getCamera, getPreviewDegree and
     * setStartPreview all branch on this value, and setStartPreview applies focus and flash only
     * when it is 0.
     */
    private int cameraPosition = 0;//前后置摄像头
    private String imageId;
    private Camera mCamera;//相机
    private ProgressDialog mProgressDialog;

    /**
     * Spacing between two fingers from the previous touch event. Each pinch move compares the new
     * spacing against it to pick the zoom direction.
     */
    private float oldDist = 1f;//缩放比例
    /**
     * Static so the static getOptimalSize can read them. surfaceChanged writes them; while either
     * is still 0, getOptimalSize targets 1080x1920 instead.
     */
    private static int surfaceWidth, surfaceHeight;
    /**
     * Rotation in degrees applied to the captured bitmap in handlePicRunnable. getPreviewDegree
     * rewrites it whenever the preview starts.
     */
    private int change_angle = 90;//切换摄像头后，图片变成正角度


    private ImageView camera_light;
    private RelativeLayout camera_light_area;
    /**
     * Flash cycle state. setStartPreview maps 1 to auto, 2 to off and any other value (0 or 3) to
     * on. The click handler increments it and wraps 3 back to 0.
     */
    private int camera_light_state = 1;//闪光灯状态

    /**
     * 曝光调整按钮
     */
    private ImageView exposure_inc;
    private ImageView exposure_dec;


    private ViewPager mViewPager;
    /**
     * Holds exactly one page, the watermark and controls overlay inflated in initWaterView, which
     * the ViewPager adapter shows.
     */
    private List<View> views = new ArrayList<>();
    private Context mContext = this;

    /**
     * Static so the static PictureSavedHandler can read them. The location thread writes location
     * and poiInfo, and the UI thread reads them.
     */
    private static String day, hour, name, location, poiInfo;
    private TextView tv_hour, tv_name, tv_location, tv_poiLocation, tv_time, text_camera_light;

    private static int pi = 0;
    private ImageView mTakePic;
    /**
     * Fixed file in the app's internal files directory, set by initFile; every capture overwrites
     * it.
     */
    private File mCameraFile;
    /**
     * Full-size decoded capture. PicCallBack sets it, handlePicRunnable reads it on a worker
     * thread, and onDestroy recycles it.
     */
    private Bitmap cameraData = null;

    /**
     * Replaced for each capture in PicCallBack before the worker thread starts, so the worker
     * always posts to the handler made for its own picture.
     */
    private PictureSavedHandler handler;

    private Thread getLocationThread;

    private List<Point> points = new ArrayList<Point>() {
        {
            add(new Point(6000, 8000));
            add(new Point(3600, 6400));
            add(new Point(2988, 5312));
            add(new Point(3000, 4000));
        }
    };

    /**
     * Filled by setStartPreview each time the preview starts. Only the pixel-count scan there
     * reads it.
     */
    List<Camera.Size> supportedPictureSizes;

    private Point presuppositionSize = new Point(3600, 6400);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView();

        // initFile must run before any capture because handlePicRunnable writes to mCameraFile.
        // initWaterView depends on mViewPager and cameraCount, which initViews assigns.
        initFile();
        initWaterView();
        // Resolved once per activity instance, so a retake after returning from the preview keeps
        // the same id.
        imageId = this.getImageId();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_watercamera;
    }

    @Override
    protected void initViews() {
        mSurfaceView = findViewById(R.id.surfaceView);
        mHolder = mSurfaceView.getHolder();
        // Without this registration surfaceCreated never runs, and neither does the preview start
        // that happens there when the camera opens before the surface exists.
        mHolder.addCallback(this);
        mViewPager = findViewById(R.id.viewPager);

        // Read by initWaterView to hide the switch button and used as the loop bound in
        // changeCamera.
        cameraCount = Camera.getNumberOfCameras();

        // The message is shown while a capture is processed. The dialog cannot be dismissed by
        // touching outside it, so the user waits for the save or a failure path to hide it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("图片生成中...");
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void initWaterView() {
        // Inflated without a parent because the ViewPager adapter adds it to its container later.
        // All watermark TextViews and control buttons live in this one view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_camera_page, null);
        tv_time = view.findViewById(R.id.tv_time);
        tv_hour = view.findViewById(R.id.tv_hour);
        tv_location = view.findViewById(R.id.tv_location);
        tv_name = view.findViewById(R.id.tv_name);
        tv_poiLocation = view.findViewById(R.id.tv_poiLocation);

        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        camera_light = view.findViewById(R.id.camera_light);
        camera_light_area = view.findViewById(R.id.camera_light_area);
        ImageView change_camera = view.findViewById(R.id.change_camera);
        mTakePic = view.findViewById(R.id.take_pic);
        text_camera_light = view.findViewById(R.id.text_camera_light);
        exposure_inc = view.findViewById(R.id.exposure_increase);
        exposure_dec = view.findViewById(R.id.exposure_decrease);
        // Visibility is changed only when the device model string contains the checked text; on
        // other devices the buttons keep the visibility set in the layout.
        if (Build.MODEL.contains("Mi 10")) {//仅对该机型显示曝光调整
            exposure_dec.setVisibility(View.VISIBLE);
            exposure_inc.setVisibility(View.VISIBLE);
        }
        // 判断摄像头个数，若超过1个（即前后都有摄像头）才显示切换按钮
        if (cameraCount <= 1) {
            change_camera.setVisibility(View.GONE);
        } else {
            change_camera.setVisibility(View.VISIBLE);
        }

        // 切换摄像头
        change_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A failed switch can leave no open camera, so the handler releases whatever
                    // is held, reports the error and closes the screen instead of staying on a
                    // dead preview.
                    changeCamera();
                } catch (Throwable throwable) {
                    releaseCamera();
                    CrashHandler.reportException(throwable);
                    ToastUtils.shortToast(mContext, "打开相机失败，请重试" + throwable.getMessage());
                    finish();
                }
            }
        });

        // 点击拍照
        mTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button is disabled and the dialog shown before focusing. The button is
                    // re-enabled in handlePicRunnable's finally block, in PicCallBack's error
                    // path, or in this catch block.
                    mTakePic.setEnabled(false);
                    mProgressDialog.show();
                    QuickFocusHelper.waitAutoFocus(WaterCameraActivity.this, mCamera, new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera1) {
                            // By the time autofocus reports back, onPause may already have
                            // released the camera, so the picture is taken only if mCamera is
                            // still set.
                            if (mCamera != null) {
                                mCamera.takePicture(new ShutterCallback(), null, new PicCallBack());
                            }
                        }
                    });
                } catch (Throwable e) {
                    mTakePic.setEnabled(true);
                    mProgressDialog.hide();
                    CrashHandler.reportException(e);
                    ToastUtils.longToast(mContext, "拍照失败，请重试！");
                }
            }
        });

        // 取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTakePhoto();
            }
        });

        // 曝光调整 增加
        exposure_inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mCamera != null) {
                        Camera.Parameters params = mCamera.getParameters();
                        // 获取最大曝光补偿值
                        int max = params.getMaxExposureCompensation();
                        // 获取当前曝光补偿值
                        int current = params.getExposureCompensation();
                        // 按最大值的五分之一递增，不超过最大值
                        current = current + params.getMaxExposureCompensation() / 5;
                        params.setExposureCompensation(current < max ? current : max);
                        mCamera.setParameters(params);
                    }
                } catch (Exception e) {
                    ToastUtils.shortToast(WaterCameraActivity.this, "曝光调整失败,您的手机可能不支持！");
                    LOGGER.error("camera", "exposure inc " + e.toString());
                }
            }
        });
        // 曝光调整 调低
        exposure_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mCamera != null) {
                        Camera.Parameters params = mCamera.getParameters();
                        // 获取最小曝光补偿值
                        int min = params.getMinExposureCompensation();
                        // 获取当前曝光补偿值
                        int current = params.getExposureCompensation();
                        // 按最大值的五分之一递减，不低于最小值
                        current = current - params.getMaxExposureCompensation() / 5;
                        params.setExposureCompensation(current > min ? current : min);
                        mCamera.setParameters(params);
                    }
                } catch (Exception e) {
                    ToastUtils.shortToast(WaterCameraActivity.this, "曝光调整失败,您的手机可能不支持！");
                    LOGGER.error("camera", "exposure dec " + e.toString());
                }
            }
        });

        // 闪光灯
        camera_light_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mCamera == null) {
                        return;
                    }
                    Camera.Parameters params = mCamera.getParameters();
                    // camera_light_state starts at 1, so the first tap moves to 2 (off), the next
                    // to 3 (on, then stored as 0), and the next back to 1 (auto).
                    camera_light_state++;
                    switch (camera_light_state) {
                        case 1:
                            camera_light.setImageResource(R.drawable.watercamera_auto);
                            text_camera_light.setText(R.string.auto);
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;
                        case 2:
                            camera_light.setImageResource(R.drawable.watercamera_close);
                            text_camera_light.setText(R.string.close);
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                        case 3:
                            camera_light.setImageResource(R.drawable.watercamera_open);
                            text_camera_light.setText(R.string.open);
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            camera_light_state = 0;
                            break;
                    }
                    // The UI and the camera parameters change together. If setParameters throws,
                    // the icon already shows the new mode while the camera keeps the old one.
                    mCamera.setParameters(params);
                } catch (Throwable throwable) {
                    CrashHandler.reportException(throwable);
                }
            }
        });

        try {
            views.add(view);
            // The adapter reads views, so the overlay must be added before the adapter is set.
            mViewPager.setAdapter(new WaterViewPagerAdapter());
        } catch (Throwable e) {
            releaseCamera();
            ToastUtils.shortToast(mContext, "打开相机失败，请重试" + e.getMessage());
            CrashHandler.reportException(e);
        }
    }

    /**
     * 取消拍照
     */
    private void cancelTakePhoto() {
        // The shutter is disabled first so that a capture cannot start while the screen closes.
        // RESULT_OK is used for cancel as well, with IS_CANCEL marking it.
        mTakePic.setEnabled(false);
        Intent intent = new Intent();
        intent.putExtra(IS_CANCEL, true);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * 相机缩放
     *
     * @param zoomIn 是否放大
     */
    private void handleZoom(boolean zoomIn, Camera camera) {
        // Each call moves zoom one step, kept within 0 and getMaxZoom. Parameters are written only
        // when the camera reports zoom support.
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();
            if (zoomIn && zoom < maxZoom) {
                zoom++;
            } else if (!zoomIn && zoom > 0) {
                zoom--;
            }
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    /**
     * 重新拍照
     */
    public void retakePhoto() {
        /*
         加载UI和数据
         */
        mProgressDialog.hide();

        // Called from onResume and after a failed decode. It hides the dialog, resets the
        // watermark statics to placeholder text, refreshes the labels, then starts a new location
        // lookup.
        initWaterData();
        tv_time.setText(day);
        tv_hour.setText(hour);
        tv_location.setText(location);
        tv_poiLocation.setText(poiInfo);

        // 异步搜索定位数据
        try {
            // A new lookup starts on every resume. handlePicRunnable joins this thread, so it must
            // be assigned before any capture.
            getLocationThread = new Thread(getLocationRunnable);
            getLocationThread.start();
        } catch (Throwable e) {
            tv_location.setText("");
            tv_poiLocation.setText("");
            location = null;
            poiInfo = null;
            CrashHandler.reportException(e);
        }

        /*
         加载相机
         */
        try {
            // A camera is opened only when none is held. surfaceCreated also opens and starts the
            // preview, so whichever of the two runs with a valid camera starts the preview.
            if (mCamera == null) {
                mCamera = getCamera();
                if (mHolder != null) {
                    setStartPreview(mCamera, mHolder);
                }
            }
        } catch (Throwable e) {
            releaseCamera();
            ToastUtils.shortToast(mContext, "打开相机失败，请重试" + e.getMessage());
            CrashHandler.reportException(e);
        }
    }

    /**
     * 初始化水印数据
     */
    private void initWaterData() {
        // The day pattern gives the date followed by the full weekday name in the default locale.
        // hour uses a 24-hour clock, and both come from the same Date.
        Date date = new Date();

        poiInfo = "定位中...";
        location = "请稍后...";
        day = new SimpleDateFormat("yyyy-MM-dd EEEE").format(date);
        hour = new SimpleDateFormat("HH:mm").format(date);
        name = CurrentUser.getInstance().getNickName();
        tv_name.setText((StringUtils.isNullOrEmpty(name)) ? "" : name);
    }

    /**
     * 获取定位，最多等待9秒后刷新水印地址
     */
    final Runnable getLocationRunnable = new Runnable() {
        @Override
        public void run() {
            // The semaphore starts with zero permits. The listener releases one after its first
            // callback, and the worker then waits at most nine seconds for it.
            final Semaphore sem = new Semaphore(0);
            final AMapLocationClient locationClient;
            try {
                locationClient = AmapClientFactory.newClient(getApplicationContext(), getRestClient());
                locationClient.setLocationListener(new AMapLocationListener() {
                    //异步获取定位结果
                    @Override
                    public void onLocationChanged(AMapLocation loc) {
                        if (loc != null) {
                            LOGGER.info("location", "camera location " + AmapClientFactory.AmapJSONUtil.toJson(loc));

                            if (!(StringUtils.isNullOrEmpty(loc.getAddress()) || StringUtils.isNullOrEmpty(loc.getCity()))) {
                                // The address is split at the first occurrence of the city. With
                                // address "ProvCityRoad 5 Mall", city "City" and POI "Mall", the
                                // parts are "Prov" and "Road 5 Mall", giving location "Road 5
                                // •(City)".
                                String[] addts = loc.getAddress().split(loc.getCity(), 2);
                                try {
                                    poiInfo = StringUtils.isNullOrEmpty(loc.getPoiName()) ? "" : loc.getPoiName();
                                    location = (addts.length < 2 || addts[1] == null) ?
                                            loc.getAddress().replace(poiInfo, "") :
                                            addts[1].replace(poiInfo, "") + "•(" + loc.getCity() + ")";
                                } catch (Throwable e) {
                                    location = null;
                                    poiInfo = null;
                                    CrashHandler.reportException(e);
                                }
                            } else {
                                // This branch runs when the city or the address is empty. A
                                // non-empty address is used as is with the raw POI name; otherwise
                                // both are nulled so the UI clears them.
                                if (!StringUtils.isNullOrEmpty(loc.getAddress())) {
                                    location = loc.getAddress();
                                    poiInfo = loc.getPoiName();
                                } else {
                                    location = null;
                                    poiInfo = null;
                                }
                            }
                        }
                        // Stopping after the first callback means each lookup uses a single
                        // result. The release then unblocks the waiting worker early.
                        locationClient.stopLocation();
                        sem.release();
                    }
                });
                // 启动定位
                locationClient.startLocation();
            } catch (Exception ex) {
                LOGGER.error("WaterCameraActivity", "getLocationRunnable " + ex.getMessage());
            }

            try {
                // If nothing arrives within nine seconds, for example because starting the client
                // threw, the wait simply times out and location keeps its placeholder text from
                // initWaterData.
                sem.tryAcquire(9, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            WaterCameraActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // null means the lookup failed or had no address, so a permission and network
                    // hint is shown and the labels are cleared. Any other value, including the
                    // placeholder, is displayed.
                    if (location == null) {
                        ToastUtils.shortToast(mContext, "1、请在“设置”允许晴川服务获取定位权限\n2、检查手机定位服务是否开启\n3、检查网络状况是否良好");
                        tv_location.setText("");
                        tv_poiLocation.setText("");
                    } else {
                        tv_location.setText(location);
                        tv_poiLocation.setText(poiInfo);
                    }
                }
            });
        }
    };

    /**
     * 旋转并保存拍到的图片，然后进入预览
     */
    final Runnable handlePicRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on its own thread started by PicCallBack. The outer try/finally re-enables the
            // shutter on every path, while the inner catch turns any exception into a toast and
            // finish.
            try {
                try {
                    // Rotates the decoded capture by change_angle, as set when the preview
                    // started. For example, 90 for a back camera whose orientation is 90 with the
                    // screen unrotated.
                    Bitmap result = ImageUtils2.matrixBitmap(cameraData, change_angle);
                    try {
                        // Joining the location thread makes sure location and poiInfo are final
                        // before PictureSavedHandler copies them into the preview model. This can
                        // add up to nine seconds.
                        getLocationThread.join();
                    } catch (Throwable e) {
                        CrashHandler.reportException(e);
                    }
                    if (result != null) {
                        ImageUtils2.saveBitmap(mCameraFile.getPath(), result);
                        // Message 0 is the only message used. PictureSavedHandler handles it on
                        // the main thread and launches the preview.
                        handler.sendEmptyMessage(0);
                    } else {
                        //图片处理失败
                        WaterCameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.shortToast(mContext, "图片处理失败，请重试！");
                                mProgressDialog.hide();
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    //图片处理失败
                    WaterCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.shortToast(mContext, "图片处理失败，请重试！");
                            mProgressDialog.hide();
                            finish();
                        }
                    });
                }
            } finally {
                // Posted to the UI thread because views may only be touched there. This runs even
                // after the error paths call finish.
                WaterCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTakePic.setEnabled(true);
                    }
                });
            }
        }
    };


    /**
     * 返回键即取消拍照
     */
    @Override
    public void onBackPressed() {
        cancelTakePhoto();
    }

    /**
     * Euclidean distance between the first two pointers. Pointers at (0,0) and (300,400) give 500.
     */
    private static float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * 触摸对焦与测光
     * @param event
     */
    private void handleFocusMetering(MotionEvent event, Camera camera) {
        // Focuses and meters on the touched point. The current focus mode is saved, auto is set
        // for one focus pass, and the callback then restores the saved mode.
        if(camera == null) {
            return;
        }
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay()
                    .getMetrics(displayMetrics);
            int SCREEN_WIDTH = displayMetrics.widthPixels;
            int SCREEN_HEIGHT = displayMetrics.heightPixels;
            float x = event.getX();
            float y = event.getY();

            // The metering area is 1.5 times larger than the focus area: 450 against 300 units
            // across, in the camera's -1000 to 1000 coordinate space.
            Rect focusRect = calculateTapArea(x, y, 1f, SCREEN_WIDTH, SCREEN_HEIGHT);
            Rect meteringRect = calculateTapArea(x, y, 1.5f, SCREEN_WIDTH, SCREEN_HEIGHT);

            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // 800 is the area's weight within the camera API's 1 to 1000 range. A single area
                // is set, and only when the camera reports support for at least one.
                focusAreas.add(new Camera.Area(focusRect, 800));

                parameters.setFocusAreas(focusAreas);
            }

            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(meteringRect, 800));

                parameters.setMeteringAreas(meteringAreas);
            }

            // Captured before it is changed so the focus callback can put the camera back into its
            // previous mode after the tap-to-focus pass.
            String currentFocusMode = parameters.getFocusMode();

            if (parameters.getSupportedFocusModes() != null) {
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            camera.setParameters(parameters);
            if(camera != null) {
                QuickFocusHelper.autoFocus(camera, new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Camera.Parameters params = camera.getParameters();
                        params.setFocusMode(currentFocusMode);
                        camera.setParameters(params);
                    }
                });
            }
        } catch (Exception e) {
            CrashHandler.reportException(e);
        }
    }
    /**
     * Maps a screen point into camera area coordinates, -1000 to 1000 on each axis, and builds a
     * square clamped to that range. On a 1080x1920 screen, a tap at (540,960) maps to (0,0), so
     * coefficient 1 gives (-150,-150,150,150). A tap at (0,0) gives (-1000,-1000,-850,-850).
     */
    private static Rect calculateTapArea(float x, float y, float coefficient, int SCREEN_WIDTH, int SCREEN_HEIGHT) {
        int TOUCH_FOCUS_SIZE = (int) (300 * coefficient);

        int centerX = (int) (x / SCREEN_WIDTH * 2000 - 1000);
        int centerY = (int) (y / SCREEN_HEIGHT * 2000 - 1000);

        int halfTouchWidth = TOUCH_FOCUS_SIZE / 2;
        RectF rectF = new RectF(MathUtils.clamp(centerX - halfTouchWidth, -1000, 1000),
                MathUtils.clamp(centerY - halfTouchWidth, -1000, 1000),
                MathUtils.clamp(centerX + halfTouchWidth, -1000, 1000),
                MathUtils.clamp(centerY + halfTouchWidth, -1000, 1000));

        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * 创建存放缓存图片的目录
     *
     */
    private void initFile() {
        // The directory is created only when it is missing. If creation fails, the screen closes,
        // because every capture must be written under it.
        try {
            File filesDir = this.getFilesDir();
            if (!filesDir.exists()) {
                boolean res = filesDir.mkdirs();
                if (!res) {
                    ToastUtils.shortToast(this, "创建预览图片目录失败，请检查对应的权限。");
                    finish();
                    return;
                }
            }

            mCameraFile = new File(filesDir, "camara_img.jpg");
        } catch (Throwable throwable) {
            CrashHandler.reportException(throwable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only USE_CAMERA_PHOTO from the preview ends this screen with a result. Any other result
        // code leaves it open, and the following onResume restarts camera and watermark through
        // retakePhoto.
        if (resultCode == USE_CAMERA_PHOTO) {
            try {
                Intent intent = new Intent();
                intent.putExtra(IMAGE_ID, imageId);
                Log.i(TAG, "onActivityResult result imageId " + imageId);
                intent.putExtra(IMAGE_INFO, getImageInfo());
                intent.putExtra(IMAGE_LOCAL, getImageIsLocal());

                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Throwable ex) {
                ex.printStackTrace();
                CrashHandler.reportException(ex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*
         加载UI和数据
         */

        retakePhoto();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause so that other apps can open it. onResume reopens
        // it.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mCamera is normally already released by onPause, but it is checked again here.
        // cameraData is recycled so the full-size bitmap's memory is freed right away.
        QuickFocusHelper.onDestory();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        if(cameraData != null) {
            cameraData.recycle();
            cameraData = null;
        }

        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        ImageUtils2.releaseImageTools();
    }


    /**
     * 获取Camera实例
     *
     * @return
     */
    private Camera getCamera() {
        // Opens camera id 0 or 1 depending on cameraPosition. On any failure it releases, shows a
        // toast, calls finish and returns null, so callers must handle null.
        try {
            if (cameraPosition == 0) {
                mCamera = Camera.open(0);
            } else {
                mCamera = Camera.open(1);
            }
            if (mCamera == null) {
                releaseCamera();
                ToastUtils.shortToast(mContext, "打开相机失败，请重试");
                finish();
            }
            return mCamera;
        } catch (Throwable throwable) {
            releaseCamera();
            CrashHandler.reportException(throwable);
            ToastUtils.shortToast(mContext, "打开相机失败，请重试" + throwable.getMessage());
            finish();
            return null;
        }
    }

    /**
     * Does nothing when no camera is held, so the many error paths and lifecycle callbacks can all
     * call it. Clearing the preview callback before release keeps no callback attached.
     */
    private void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        } catch (Throwable throwable) {
            CrashHandler.reportException(throwable);
        }
    }

    /**
     * 开启预览
     * @param mCamera
     * @param holder
     */
    private void setStartPreview(Camera mCamera, SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters myParam = mCamera.getParameters();

            // The closest preview size to the surface size is chosen by getOptimalSize. If it
            // returns null, the camera's default preview size stays in place.
            List<Camera.Size> localSizes = myParam.getSupportedPreviewSizes();
            Camera.Size optimalSize = this.getOptimalSize(localSizes);
            if (optimalSize != null) {
                myParam.setPreviewSize(optimalSize.width, optimalSize.height);
            }

            // Pictures are requested as JPEG at quality 100. PicCallBack decodes exactly these
            // bytes.
            myParam.setPictureFormat(ImageFormat.JPEG);
            myParam.setJpegQuality(100);

            this.supportedPictureSizes = SupportedSizesReflect.getSupportedPictureSizes(myParam);

            // The scan keeps the size with the most pixels, and ties keep the earlier entry. For
            // example, 4000x3000 (12,000,000) beats 4608x2592 (11,943,936).
            if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
                Camera.Size bestsize = supportedPictureSizes.get(0);
                // 选取像素数最大的照片尺寸
                for (int i = 0; i < supportedPictureSizes.size(); i++) {
                    if (bestsize.height * bestsize.width < supportedPictureSizes.get(i).height * supportedPictureSizes.get(i).width) {
                        bestsize = supportedPictureSizes.get(i);
                    }
                }
                myParam.setPictureSize(bestsize.width, bestsize.height);
            }

            // Focus and flash are set only for the back camera. The chosen flash state is reapplied
            // here.
            if (cameraPosition == 0) {
                // 设置自动聚焦模式 ，自动聚焦模式需要设置
                if (myParam.getSupportedFocusModes() != null) {
                    if (myParam.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        myParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }

                // 设置闪光灯模式
                if (camera_light_state == 1) {
                    myParam.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                } else if (camera_light_state == 2) {
                    myParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    myParam.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
            }

            // 将holder和摄像头建立连接
            mCamera.setPreviewDisplay(holder);
            // 设置显示方向
            mCamera.setDisplayOrientation(getPreviewDegree(WaterCameraActivity.this));
            mCamera.setParameters(myParam);

            // 开启预览
            mCamera.startPreview();

            // Runs one focus pass after the preview starts, with nothing to do on completion.
            QuickFocusHelper.autoFocus(mCamera, new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
        } catch (Throwable throwable) {
            releaseCamera();
            CrashHandler.reportException(throwable);
            ToastUtils.shortToast(mContext, "打开相机失败，请重试" + throwable.getMessage());
            finish();
        }
    }

    /**
     * Picks the size whose width and height are closest, by squared distance, to the target. For
     * target 3000x4000, 3000x4000 scores 0 and 2988x5312 scores 144+1721344. Sizes are compared
     * unswapped, unlike getOptimalSize.
     */
    private static Camera.Size getPictureSize(List<Camera.Size> localSizes, int targetWidth, int targetHeight) {
        int dist;
        Camera.Size optimalSize = null;
        int minDist = Integer.MAX_VALUE;

        Log.i("PRESIZE", "pic target:" + targetWidth + " / " + targetHeight);
        for (Camera.Size size : localSizes) {
            dist = (size.width - targetWidth) * (size.width - targetWidth) + (size.height - targetHeight) * (size.height - targetHeight);
            Log.i("PRESIZE","size:"+ size.width+" / "+ size.height);
            if (dist < minDist) {
                minDist = dist;
                optimalSize = size;
            }
        }
        Log.i("PRESIZE", "pic op:" + optimalSize.width + " / " + optimalSize.height);

        return optimalSize;
    }

    /**
     * Preview sizes are listed as landscape, so each size's height is compared with the surface
     * width and its width with the surface height. For a 1080x1920 surface, 1920x1080 scores 0
     * while 1280x720 scores 129600+409600.
     */
    private static Camera.Size getOptimalSize(List<Camera.Size> localSizes) {
        int targetWidth = WaterCameraActivity.surfaceWidth;
        int targetHeight = WaterCameraActivity.surfaceHeight;
        if (targetHeight == 0 || targetWidth == 0) {
            targetWidth = 1080;
            targetHeight = 1920;
        }

        int dist;
        Camera.Size optimalSize = null;
        int minDist = Integer.MAX_VALUE;

        // 预览尺寸的宽高与屏幕宽高互换后比较
        for (Camera.Size size : localSizes) {
            dist = (size.height - targetWidth) * (size.height - targetWidth) + (size.width - targetHeight) * (size.width - targetHeight);
            if (dist < minDist) {
                minDist = dist;
                optimalSize = size;
            }
        }
        return optimalSize;
    }

    /**
     * 切换摄像头
     *
     */
    private void changeCamera() {
        // Scans the cameras for one facing the other way. Going back to front opens id 1, hides
        // the flash control and forces flash off. Going front to back opens id 0, resets the flash
        // to auto (state 1) and shows the control. If no match is found, nothing changes.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (cameraPosition == 0) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    releaseCamera();
                    mCamera = Camera.open(1);
                    Camera.Parameters params = mCamera.getParameters();
                    camera_light_area.setVisibility(View.GONE);
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);// 去掉闪光灯
                    mCamera.setParameters(params);
                    cameraPosition = 1;
                    setStartPreview(mCamera, mHolder);
                    return;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    releaseCamera();
                    mCamera = Camera.open(0);
                    Camera.Parameters params = mCamera.getParameters();
                    camera_light_area.setVisibility(View.VISIBLE);
                    camera_light.setImageResource(R.drawable.watercamera_auto);
                    text_camera_light.setText(R.string.auto);
                    camera_light_state = 1;
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);// 有闪光灯
                    mCamera.setParameters(params);
                    cameraPosition = 0;
                    setStartPreview(mCamera, mHolder);
                    return;
                }
            }
        }
    }

    /**
     * Returns the preview rotation and also sets change_angle. Back camera with orientation 90 at
     * ROTATION_0 gives (90-0+360)%360 = 90. Front camera with orientation 270 at ROTATION_0 gives
     * (270+0)%360 = 270, then (360-270)%360 = 90, and change_angle becomes 270.
     */
    public int getPreviewDegree(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraPosition, info);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }

        int result;

        if (cameraPosition == 1) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
            change_angle = result + 180;
        } else {
            result = (info.orientation - degrees + 360) % 360;
            change_angle = result;
        }
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens camera id 0 when no camera is held, regardless of cameraPosition, and then starts
        // the preview on the registered holder.
        if (mCamera == null) {
            mCamera = Camera.open(0);
        }
        setStartPreview(mCamera, mHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only records the size for the next preview size selection. The running preview is not
        // restarted here.
        surfaceHeight = height;
        surfaceWidth = width;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera must not outlive its display surface, so it is released here.
        releaseCamera();
        mSurfaceView = null;
    }

    /**
     * 选择最合适的预览尺寸
     *
     * @param sizes
     */
    private static Camera.Size findBestPreviewSizeValue(List<Camera.Size> sizes) {
        // Keeps the last size with the largest sum of squared sides whose height-to-width ratio is
        // not exactly 0.75. For example, 1920x1080 (sum 4852800) wins over 1280x720, while 640x480
        // is skipped.
        Camera.Size bestSize = null;
        int size = 0;
        for (int i = 0; i < sizes.size(); i++) {
            int newX = sizes.get(i).width;
            int newY = sizes.get(i).height;
            int newSize = Math.abs(newX * newX) + Math.abs(newY * newY);
            float ratio = (float) ((double) newY / newX);
            if (newSize >= size && ratio != 0.75f) {
                bestSize = sizes.get(i);
                size = newSize;
            }
        }
        return bestSize;
    }

    /**
     * The caller's id is reused when present. A null or empty extra gets a random UUID, so the
     * result always carries a non-empty id.
     */
    private String getImageId() {
        String imageId = this.getIntent().getStringExtra(IMAGE_ID);
        if (imageId == null || "".equals(imageId)) {
            imageId = UUID.randomUUID().toString();
        }
        return imageId;
    }

    /**
     * Returns the launching Intent's extra unchanged; it may be null.
     */
    private String getImageInfo() {
        return getIntent().getStringExtra(IMAGE_INFO);
    }

    private String getImageIsLocal() {
        return getIntent().getStringExtra(IMAGE_LOCAL);
    }

    /**
     * 拍照回调
     */
    private class PicCallBack implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The returned JPEG bytes are decoded on the callback's thread. Rotation and saving
            // happen later on a worker thread.
            try {
                cameraData = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (cameraData == null) {
                    LOGGER.error("takepicture", "cameraData is null");

                    // When decoding returns null, the raw bytes are uploaded under an id built
                    // from the device id and a millisecond timestamp. The exception that follows
                    // routes into the shared failure path.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.ENGLISH);
                    String uploadid = "failed-img-" + DeviceUtils.getDeviceId(WaterCameraActivity.this) + "-" + formatter.format(new Date());
                    UploadUtil.upload(getApplicationContext(), uploadid, data);

                    throw new RuntimeException("图片编码失败！可能原因为内存不足，请退出app释放内存后重试！");
                }

                // A new handler is made for each capture. handlePicRunnable posts message 0 to it
                // once the file is written.
                handler = new PictureSavedHandler(WaterCameraActivity.this);
                // Started only after cameraData and handler are both set, since handlePicRunnable
                // reads both.
                new Thread(handlePicRunnable).start();
            } catch (Throwable e) {
                ToastUtils.shortToast(mContext, "生成照片出错，请重试。" + e.getMessage());
                CrashHandler.reportException(e);
                WaterCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTakePic.setEnabled(true);
                    }
                });
                // The failure path releases and reopens the camera through retakePhoto, which also
                // hides the dialog and restarts the location lookup.
                releaseCamera();
                retakePhoto();
            }
        }
    }

    /**
     * 快门回调
     */
    private class ShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            // If the camera was released before the shutter fired, the screen closes.
            if (mCamera == null) {
                finish();
            }
        }
    }

    /**
     * Static, with a weak reference to the activity, so a pending message does not keep a
     * destroyed activity alive. It reads the static watermark fields directly.
     */
    private static class PictureSavedHandler extends Handler {
        private final WeakReference<WaterCameraActivity> mActivity;

        PictureSavedHandler(WaterCameraActivity activity) {
            mActivity = new WeakReference<WaterCameraActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // When the activity has already been collected, the message is dropped and no preview
            // starts.
            WaterCameraActivity activity = mActivity.get();
            if (activity != null) {
                try {
                    if (activity.mProgressDialog != null) {
                        activity.mProgressDialog.hide();
                    }
                    // Null or empty location, POI and name become empty strings, so the preview
                    // never receives null for them. day and hour are passed as set in
                    // initWaterData.
                    WaterCameraParamsModel model = new WaterCameraParamsModel();
                    model.setDay(day);
                    model.setHour(hour);
                    model.setLocation(StringUtils.isNullOrEmpty(location) ? "" : location);
                    model.setPoiInfo(StringUtils.isNullOrEmpty(poiInfo) ? "" : poiInfo);
                    model.setName((StringUtils.isNullOrEmpty(name)) ? "" : name);
                    // Started for result with REQUEST_TAKE_PHOTO. The preview's result code then
                    // decides in onActivityResult whether this screen returns the photo.
                    Intent intent = new Intent(activity.mContext, PhotoPreviewActivity.class).putExtra("model", model);
                    activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } catch (Throwable t) {
                    CrashHandler.reportException(t);
                }
            }
        }
    }

    /**
     * Pages come from views, which holds just the overlay. Page objects are the views themselves,
     * which is why isViewFromObject compares identity.
     */
    private class WaterViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            try {
                return views.size();
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
                finish();
            }
            return 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView(views.get(position));
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
                finish();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                View view = views.get(position);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // 单指触摸聚焦，双指缩放
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any touch on the overlay re-enables the shutter, even while a capture is
                        // in progress.
                        mTakePic.setEnabled(true);
                        // Every single-finger event, including moves, triggers focus and metering
                        // at that point.
                        if (1 == event.getPointerCount()) {
                            handleFocusMetering(event, mCamera);
                        } else {
                            // With two or more fingers, a second finger going down records the
                            // baseline spacing. Each move then zooms one step in or out based on
                            // the change and stores the new spacing.
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    oldDist = getFingerSpacing(event);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    float newDist = getFingerSpacing(event);
                                    if (newDist > oldDist) {
                                        handleZoom(true, mCamera);
                                    } else if (newDist < oldDist) {
                                        handleZoom(false, mCamera);
                                    }
                                    oldDist = newDist;
                                    break;
                            }
                        }
                        return true;
                    }
                });
                container.addView(view);
                return view;
            } catch (Throwable throwable) {
                CrashHandler.reportException(throwable);
                finish();
            }
            // Reached only after an exception, which has already called finish.
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
