package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理帮助类
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /**
     * 压缩质量步幅，不设置的话默认为 10，不要设置超过 99
     */
    private static final int QUALITY_SCALE = 10;

    /**
     * 从Base64字符串创建图片
     *
     * @param base64Str Base64字符串
     */
    public static Bitmap fromBase64(String base64Str) {
        if (StringUtils.isNullOrEmpty(base64Str)) {
            return null;
        }
        byte[] bytes = Base64.decode(base64Str, Base64.DEFAULT);
        return fromBytes(bytes);
    }

    /**
     * 从字节数组创建图片
     *
     * @param bytes 图片字节数组
     */
    public static Bitmap fromBytes(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 从 Resource 中创建图片
     *
     * @param context 图片的Resource所在的上下文
     * @param id      图片Resource的ID
     */
    public static Bitmap fromResource(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * 从文件中创建图片
     *
     * @param filePath 图片文件的绝对路径
     */
    public static Bitmap fromFile(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * 保存图片到指定路径
     *
     * @param bitmap      图片内容
     * @param fileAbsPath 指定的图片文件的路径
     */
    public static boolean saveToFile(Bitmap bitmap, String fileAbsPath) {
        String fileAbsNameTmp = fileAbsPath + ".temp";
        try {
            File file = new File(fileAbsNameTmp);
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileAbsNameTmp));
                boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.close();
                if (!result) {
                    Log.e(TAG, "compress error!");
                }
                file = new File(fileAbsPath);
                file.delete();
                file = new File(fileAbsNameTmp);
                file.renameTo(new File(fileAbsPath));
                return result;
            } else {
                Log.e(TAG, "create temp file failed!");
                return false;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 压缩图片至规定大小（注意：这种压缩服务于最终数据，切勿直接用于客户定制）
     *
     * @param bitmap             位图
     * @param targetMaxSizeInKbs 目标最大大小（KB）
     * @return 压缩后数据
     */
    public static byte[] compress(Bitmap bitmap, int targetMaxSizeInKbs) {
        if (null == bitmap) return null;
        int quality = 100;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        while (bos.toByteArray().length > targetMaxSizeInKbs * 1024 && quality > 0) {
            bos.reset();
            quality = Math.max(0, quality - QUALITY_SCALE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        return bos.toByteArray();
    }

    /**
     * 压缩图片至规定大小（注意：这种压缩服务于最终数据，切勿直接用于客户定制）
     *
     * @param bitmap             位图
     * @param format             输出格式，如果是 null 类型，则使用 JPEG，参考 Bitmap.CompressFormat 定义
     * @param targetMaxSizeInKbs 目标最大大小（KB）
     * @return 压缩后数据
     */
    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int targetMaxSizeInKbs) {
        if (null == bitmap) return null;
        Bitmap.CompressFormat compressFormat = null == format ? Bitmap.CompressFormat.JPEG : format;
        int quality = 100;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, bos);
        while (bos.toByteArray().length > targetMaxSizeInKbs * 1024 && quality > 0) {
            bos.reset();
            quality = Math.max(0, quality - QUALITY_SCALE);
            bitmap.compress(compressFormat, quality, bos);
        }
        return bos.toByteArray();
    }


    /**
     * 压缩图片至规定大小（注意：这种压缩服务于最终数据，切勿直接用于客户定制）
     *
     * @param bitmap             位图
     * @param format             输出格式，如果是 null 类型，则使用 JPEG，参考 Bitmap.CompressFormat 定义
     * @param targetMaxSizeInKbs 目标最大大小（KB）
     * @param qualityScale       压缩质量步幅，不设置的话默认为 10，不要设置超过 99
     * @return 压缩后数据
     */
    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int targetMaxSizeInKbs, int qualityScale) {
        if (null == bitmap) return null;
        Bitmap.CompressFormat compressFormat = null == format ? Bitmap.CompressFormat.JPEG : format;
        int quality = 100;
        int scale = qualityScale;
        if (scale <= 0 || scale >= 100) {
            scale = QUALITY_SCALE;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, bos);
        while (bos.toByteArray().length > targetMaxSizeInKbs * 1024 && quality > 0) {
            bos.reset();
            quality = Math.max(0, quality - scale);
            bitmap.compress(compressFormat, quality, bos);
        }
        return bos.toByteArray();
    }

    /**
     * 缩放图片
     *
     * @param filePath    图片文件绝对路径
     * @param maxSideInPx 图片最长边最大像素
     * @param maxWidth    图片最大的宽度
     */
    public static Bitmap scale(String filePath, int maxSideInPx, int maxWidth) {
        int degree = BitmapUtils.getBitmapDegree(filePath);
        //求出最大缩放值
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opt);
        int imgShortSidePixs;
        int imgLongSidePixs;
        if (degree == 0 || degree == 180) {
            imgLongSidePixs = opt.outHeight;
            imgShortSidePixs = opt.outWidth;
        } else {
            imgLongSidePixs = opt.outWidth;
            imgShortSidePixs = opt.outHeight;
        }
        int widthZom, heightZom;
        if (imgLongSidePixs >= imgShortSidePixs && maxWidth >= maxSideInPx
                || imgLongSidePixs <= imgShortSidePixs && maxWidth <= maxSideInPx) {
            widthZom = imgLongSidePixs;
            heightZom = imgShortSidePixs;
        } else {
            widthZom = imgShortSidePixs;
            heightZom = imgLongSidePixs;
        }
        int scale = 1;
        if (widthZom > maxWidth || heightZom > maxSideInPx) {
            int x = Math.round(widthZom / (float) maxWidth);
            int y = Math.round(heightZom / (float) maxSideInPx);
            if (x > y) {
                scale = x;
            } else {
                scale = y;
            }
        }
        opt.inSampleSize = scale;
        opt.inJustDecodeBounds = false;
        Bitmap bit = BitmapFactory.decodeFile(filePath, opt);
        if (degree > 0) {
            Bitmap temp = rotate(bit, degree);
            bit.recycle();
            bit = temp;
        }
        return bit;
    }

    /**
     * 缩放并且压缩图片
     */
    public static byte[] scaleAndCompress(String filePath, int maxSideInPx, int maxWidth, int targetMaxSizeInKbs) {
        Bitmap result = scale(filePath, maxSideInPx, maxWidth);
        byte[] resultArray = compress(result, null, targetMaxSizeInKbs, '\u0000');
        if (result != null && !result.isRecycled()) {
            result.recycle();
        }
        return resultArray;
    }

    /**
     * 将图片转换为 Base64 字符串
     */
    public static String toBase64(Bitmap bitmap) {
        if (null == bitmap) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), 0);
    }

    /**
     * 将图片文件转换为 Base64 字符串
     *
     * @param filePath           文件绝对路径
     * @param maxSideInPx        最长边最长像素
     * @param maxWidth           宽度最长像素
     * @param targetMaxSizeInKbs 最大大小（KB）
     */
    public static String toBase64(String filePath, int maxSideInPx, int maxWidth, int targetMaxSizeInKbs) {
        byte[] resultArray = scaleAndCompress(filePath, maxSideInPx, maxWidth, targetMaxSizeInKbs);
        return Base64.encodeToString(resultArray, 0);
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Bitmap resultBitmap = null;
        if (null == bitmap) return null;

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return resultBitmap;
    }

    /**
     * 将图片转换为字节数组
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100/*compressRate*/, bytes);
        return bytes.toByteArray();
    }

    /**
     * 在图片上水印文字
     *
     * @param bitmap 指定图片对象
     * @param text   待水印文字
     */
    public static Bitmap drawTextToNewBitmap(Context context, Bitmap bitmap, String text) {
        if (null == bitmap) return null;
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are immutable,
        // so we need to convert it to mutable one
        Bitmap bitmapNew = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmapNew);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - #3D3D3D
        paint.setColor(Color.rgb(61, 61, 61));
        // text size in pixels
        paint.setTextSize((int) (14 * density * 1.2));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text near the bottom-right of the Canvas
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (bitmapNew.getWidth() - bounds.width()) / 10 * 9;
        int y = (bitmapNew.getHeight() + bounds.height()) / 10 * 9;

        canvas.drawText(text, x, y, paint);
        return bitmapNew;
    }

    /**
     * 读取照片被旋转了多少角度
     *
     * @param filePath 图片文件绝对路径
     * @return 图片被旋转角度
     */
    public static int getBitmapDegree(String filePath) {
        int degree = 0;
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(filePath);
            // 读取图片中相机方向信息
            int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 将文件转成base64 字符串
     *
     * @param file 文件
     */
    public static String fileToBase64(File file) {
        String base64 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[in.available()];
            int length = in.read(bytes);
            base64 = Base64.encodeToString(bytes, 0, length, 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return base64;
    }
}
