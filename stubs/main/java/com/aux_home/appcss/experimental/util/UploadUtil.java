/*
 * Stand-in for the logging library com.aux_home.appcss.experimental.util, which no registry serves.
 * Its upload service isn't here: the bytes are kept under that name in the app's files (files/upload/).
 */
package com.aux_home.appcss.experimental.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UploadUtil {

    public static void upload(Context context, String name, byte[] data) {
        File dir = new File(context.getFilesDir(), "upload");
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("UploadUtil", "keep " + name + " failed", e);
        }
    }
}
