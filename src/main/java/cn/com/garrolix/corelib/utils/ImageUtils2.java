/*
 * Thin helpers for photo handling. Rotating and saving are handed to BitmapUtils, and a failed
 * save becomes an IOException. getImagePath turns a file, content or document Uri into a
 * filesystem path by reading the MediaStore DATA column. Nothing is cached between calls, which is
 * why releaseImageTools has nothing to do.
 */
package cn.com.garrolix.corelib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * 拍照用的图片工具：旋转、保存（由 BitmapUtils 完成）与 Uri 转文件路径
 */
public final class ImageUtils2 {

    public static Bitmap matrixBitmap(Bitmap bitmap, int degrees) {
        return BitmapUtils.rotate(bitmap, degrees);
    }

    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        // BitmapUtils reports failure as false, so this turns it into an IOException that names
        // the target path.
        if (!BitmapUtils.saveToFile(bitmap, path)) {
            throw new IOException("save bitmap failed: " + path);
        }
    }

    /**
     * 图片处理不持有缓存，无需释放
     */
    public static void releaseImageTools() {
    }

    /**
     * Uri（file、content 或文档 Uri）对应的文件路径，找不到时返回 null
     */
    public static String getImagePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path, so it is returned without querying any provider.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] args = null;
        Uri queryUri = uri;
        // For a document Uri, the part after the last colon of the document id is used as the
        // image _ID in the external images table: "image:42" gives "42". An id with no colon is
        // used whole.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            args = new String[]{parts[parts.length - 1]};
        }
        // Any other content Uri is queried directly. Only the DATA column is projected, so column
        // 0 is the path.
        Cursor cursor = context.getContentResolver().query(queryUri,
                new String[]{MediaStore.Images.Media.DATA}, selection, args, null);
        // A provider that cannot answer gives a null cursor, and the method returns null.
        if (cursor == null) {
            return null;
        }
        try {
            // If there are no rows the result is null. The finally block closes the cursor on
            // every path, including when getString throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
