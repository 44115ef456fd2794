/*
 * Starts the gallery, camera and crop screens for an activity and tells each to write into one of
 * three fixed files in the app's internal files directory. The caller tells the result apart in
 * onActivityResult by the request code and reads the file through the getters. On Android N and
 * later each output goes out as a FileProvider content URI with read and write grants, because a
 * file URI is rejected there. Earlier versions get a plain file URI. The camera file has the same
 * name and directory that PhotoPreviewActivity loads.
 */
package cn.com.garrolix.xrm.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import cn.com.garrolix.corelib.utils.ImageUtils2;

import java.io.File;

public class CameraManager {

    /**
     * Request codes passed to startActivityForResult; the gallery returns SELECT_PIC_KITKAT on
     * Android N and later and REQUEST_CHOOSE_PHOTO below it.
     */
    public static final int REQUEST_TAKE_PHOTO = 99;
    public static final int REQUEST_CHOOSE_PHOTO = 100;
    public static final int REQUEST_ZOOM_PHOTO = 101;
	public static final int SELECT_PIC_KITKAT = 98;

    private Activity activity;

    private File mCameraFile;
    private File mCropFile;
    private File mGalleryFile;

    public File getmCameraFile() {
        return mCameraFile;
    }

    public File getmCropFile() {
        return mCropFile;
    }

    public CameraManager(Activity activity) {
        this.activity = activity;
        initFile();
    }

    //应用缓存图片存放目录
    private void initFile() {
        // Fixed file names mean each capture or crop overwrites the previous one.
        File cacheFile = activity.getFilesDir();
        if (!cacheFile.exists())
            cacheFile.mkdirs();
        mCameraFile = new File(cacheFile, "camara_img.jpg");
        mCropFile = new File(cacheFile, "crop_img.jpg");
        mGalleryFile = new File(cacheFile, "gallery_img.jpg");
    }

    /**
     * 调用相册
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared with that authority, or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", mGalleryFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            activity.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
        }
    }

    /**
     * 拍照
     */
    public void takephoto() {
        takephoto(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /**
     * 拍照并指定宽高比例
     */
    public void takephoto(int aspectX, int aspectY) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        takephoto(intent);
    }

    /**
     * 设置输出文件并启动拍照
     */
    private void takephoto(Intent intent) {
        // Asks the camera to keep the image within 120 * 1024 = 122,880 bytes.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 120 * 1024);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", mCameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        }
        // Both public takephoto overloads end here, so every capture returns with
        // REQUEST_TAKE_PHOTO and its image lands in mCameraFile.
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * 裁剪图片
     */
    public void startPhotoZoom(Uri uri) {
        // A null source starts nothing, so no REQUEST_ZOOM_PHOTO result will come back.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri saveUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", mCropFile);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            intent.putExtra("noFaceDetection", false);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            //4.4以上系统需要将图片uri转换为文件路径uri
            Uri saveUri = Uri.fromFile(mCropFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Before N the crop screen receives the source as a file URI built from the path
                // that ImageUtils2 resolves for the given URI.
                String sourcePath = ImageUtils2.getImagePath(activity, uri);
                File f = new File(sourcePath);
                uri = Uri.fromFile(f);
            }
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        }

        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // With return-data false, the cropped 150 by 150 square is written to mCropFile instead of
        // coming back inside the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, REQUEST_ZOOM_PHOTO);
    }
}
