/*
 * Shows the photo saved as camara_img.jpg in the app's files directory and lays watermark text
 * from the "model" extra over it. On confirmation it overwrites that same file with a rendering of
 * the whole display area, watermarks included. initViews finds the views, fills the text, resolves
 * the file, wires the two buttons and decodes the photo. A task posted to the image view then runs
 * after layout, when view heights are known, and scales the watermark paddings. Retake closes
 * without a result, and confirm returns USE_CAMERA_PHOTO.
 */
package cn.com.garrolix.xrm.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.ImageUtils2;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

import java.io.File;

//拍照预览界面
public class PhotoPreviewActivity extends BaseActivity {

    /**
     * Result code set on confirmation; a caller compares it with resultCode, not with a request
     * code.
     */
    public static final int USE_CAMERA_PHOTO = 98;
    private RelativeLayout _layoutTimeInfo;
    private RelativeLayout _layoutPersonalInfo;
    private RelativeLayout _layoutPhotoDisplay;
    private Bitmap _photoBitmap = null;
    private File _photoFile;
    private ImageView _photoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏(必须在对view设置之前
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photopreview;
    }

    @Override
    protected void initViews() {

        //隐藏状态栏(必须在对view设置之前
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        _photoImageView = (ImageView) this.findViewById(R.id.photo_priview);
        final Button photoBtn  = (Button) this.findViewById(R.id.btn_retake);
        final Button confirmBtn = (Button) this.findViewById(R.id.btn_usephoto);
        _layoutTimeInfo = (RelativeLayout) this.findViewById(R.id.pre_water_time_info);
        _layoutPersonalInfo = (RelativeLayout) this.findViewById(R.id.pre_water_personal_info);
        _layoutPhotoDisplay = (RelativeLayout) this.findViewById(R.id.photo_show_area);
        // Lets getDrawingCache on confirm return a bitmap of this layout with the photo and both
        // watermark blocks drawn into it.
        _layoutPhotoDisplay.setDrawingCacheEnabled(true);

        final TextView timeView = (TextView)this.findViewById(R.id.pre_tv_time);
        final TextView hourView = (TextView)this.findViewById(R.id.pre_tv_hour);
        final TextView locationView = (TextView)this.findViewById(R.id.pre_tv_location);
        final TextView poiLocationView = (TextView)this.findViewById(R.id.pre_tv_poiLocation);
        final TextView nameView = (TextView)this.findViewById(R.id.pre_tv_name);

        //读取 绑定水印参数文本
        try {
            // A missing extra leaves protocol null and every text empty; a failed cast is
            // swallowed and the views keep their layout text.
            WaterCameraParamsModel protocol = (WaterCameraParamsModel) this.getIntent()
            .getSerializableExtra("model");

            String time = "";
            String hour = "";
            String location = "";
            String poiLocation = "";
            String name = "";
            if (protocol != null) {
                time = protocol.getDay();
                hour = protocol.getHour();
                location = protocol.getLocation();
                poiLocation = protocol.getPoiInfo();
                name = protocol.getName();
            }
            timeView.setText(StringUtils.isNullOrEmpty(time) ? "" : time);
            hourView.setText(StringUtils.isNullOrEmpty(hour) ? "" : hour);
            locationView.setText(StringUtils.isNullOrEmpty(location) ? "" : location);
            poiLocationView.setText(StringUtils.isNullOrEmpty(poiLocation) ? "" : poiLocation);
            nameView.setText(StringUtils.isNullOrEmpty(name) ? "" : name);
        }catch (Throwable thr){
            // nothing
        }

        //将水印放在上层
        _layoutTimeInfo.bringToFront();
        _layoutPersonalInfo.bringToFront();

        // Must run before the listeners and the decode below, which all read _photoFile; if it
        // stays null, the decode throws and the catch shows the toast and finishes.
        initFile();

        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake only closes the screen and sets no result, so the caller can start the
                // camera again.
                PhotoPreviewActivity.this.finish();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Overwrites the original photo with the watermarked view. If saving throws,
                    // the activity stays open, no result is set and the user is told.
                    ImageUtils2.saveBitmap(_photoFile.getPath(), _layoutPhotoDisplay.getDrawingCache());
                    // Releases the cached bitmap once it has been written to the file.
                    _layoutPhotoDisplay.destroyDrawingCache();
                    PhotoPreviewActivity.this.setResult(USE_CAMERA_PHOTO);
                    PhotoPreviewActivity.this.finish();
                }catch (Throwable thr){
                    ToastUtils.shortToast(PhotoPreviewActivity.this,"处理图片失败，请重试");
                }
            }
        });

        //加载图片
        try {
            // Decodes the full-size file; any failure, including running out of memory, is caught
            // as a Throwable.
            _photoBitmap = BitmapFactory.decodeFile(_photoFile.getPath());
            _photoImageView.setImageBitmap(_photoBitmap);
        } catch (Throwable thr){
            ToastUtils.shortToast(this,"处理图片失败，请重试");
            finish();
        }

        // Posting defers the sizing until after layout, so getHeight on the views returns measured
        // values instead of zero.
        _photoImageView.post(new Runnable() {
            @Override
            public void run() {
                //获取屏幕像素
                final DisplayMetrics dm = PhotoPreviewActivity.this.getResources().getDisplayMetrics();

                //获取图片的宽度和长度
                int w = 0;
                int h = 0;
                try {
                    ExifInterface ef = new ExifInterface(_photoFile.getPath());
                    // A missing tag yields 1 rather than 0.
                    w = ef.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
                    h = ef.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
                }catch (Throwable thr){
                    // nothing
                }

                //计算图片按屏幕宽度显示时的高度
                float viewRatio = (float) h / w;
                int viewHeight = (int)(dm.widthPixels * viewRatio);

                // 画布高度
                int canvasHeight = _photoImageView.getHeight();

                //水印大小
                final double waterRatio = _layoutPersonalInfo.getHeight()/200.0;
                // Half the vertical gap, in pixels like both heights. Example: canvas 1800, view
                // 1440 gives 180, which is added to the time block's top and the personal block's
                // bottom.
                final double heightLeave = (int)((canvasHeight - viewHeight)/2.0);

                //调整时间信息水印
                _layoutTimeInfo.setPadding(
                    (int)(_layoutTimeInfo.getPaddingLeft()/waterRatio),
                    (int)((_layoutTimeInfo.getPaddingTop() + heightLeave)/waterRatio),
                    (int)(_layoutTimeInfo.getPaddingRight()/waterRatio),
                    (int)(_layoutTimeInfo.getPaddingBottom()/waterRatio)
                );

                //调整个人信息水印
                _layoutPersonalInfo.setPadding(
                    (int)(_layoutPersonalInfo.getPaddingLeft()/waterRatio),
                    (int)(_layoutPersonalInfo.getPaddingTop()/waterRatio),
                    (int)(_layoutPersonalInfo.getPaddingRight()/waterRatio),
                    (int)((_layoutPersonalInfo.getPaddingBottom() + heightLeave)/waterRatio)
                );
            }
        });
        // Drops only this field's reference; the image view keeps the bitmap it was given.
        _photoBitmap = null;
    }

    /***************************************************************
     * 初始化临时文件用于存放处理后的图片
     ***************************************************************/
    private void initFile() {
        try {
            File cacheFile = this.getFilesDir();
            // Creation is tried only when the directory is missing; if it fails the activity
            // closes with _photoFile still null.
            if (!cacheFile.exists() && !cacheFile.mkdirs()) {
                ToastUtils.shortToast(this, "创建预览图片目录失败，请检查对应的权限。");
                finish();
                return;
            } else
                _photoFile = new File(cacheFile, "camara_img.jpg");
        } catch (Throwable thr) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only; the bitmap is not recycled here.
        if (_photoBitmap != null) {
            _photoBitmap = null;
        }
    }
}
