/*
 * Static helpers for files on the device: sharing URIs, recursive delete and size, readable size
 * text, reading text, moving, and extracting zip archives. readFile and the zip extractor both
 * stream through copy, which reads until end of stream and leaves closing to its caller.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具类
 */
public final class FileUtils {

    /**
     * 7.0 及以上用 FileProvider（包名 + ".provider"），以下用 file:// 地址
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the provider declared for the app, or FileProvider throws.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 删除文件或整个文件夹
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are removed first because a directory can only be deleted once empty. For a
        // plain file listFiles returns null and the loop is skipped.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * 文件或文件夹的大小（字节）
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        // Null here means a plain file, whose own length is the answer.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * 字节数转为 KB / MB / GB 文本
     */
    public static String bytes2kb(long bytes) {
        double kb = bytes / 1024.0;
        // Each step divides by 1024. Example: 1536 bytes give 1.50KB, while 1048576 give kb =
        // 1024, fall through and print 1.00MB. Locale.US keeps the decimal point a dot.
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fMB", mb);
        }
        return String.format(Locale.US, "%.2fGB", mb / 1024.0);
    }

    /**
     * 日志等缓存文件的目录
     */
    public static String getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        // External cache can be null when shared storage is unavailable, and the internal cache is
        // used then.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole file is held in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void moveFile(String src, String dst) {
        File target = new File(dst);
        // Parent folders of the target are created first so the rename has a directory to land in.
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        new File(src).renameTo(target);
    }

    /**
     * 把 zip 解压到目录
     */
    public static void upzipFile(File zipFile, String folderPath) throws IOException {
        File root = new File(folderPath);
        root.mkdirs();
        // The trailing separator matters: with root /data/out, a path /data/out2/x would pass a
        // plain prefix test but fails this one.
        String rootPath = root.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                // An entry such as ../a.txt resolves outside the root, so extraction stops with
                // IOException; files already written stay.
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created even when the archive has no separate directory
                // entries for them.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // copy writes only this entry.
                    copy(zip, os);
                } finally {
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Neither stream is closed here; callers own them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
