/*
 * Gives app-specific folders on the device. It uses the external files directory, or the internal
 * one when that is unavailable. Beneath it sits a folder named after the package, and a "temp"
 * folder sits inside that. Both folders are created on demand.
 */
package cn.com.garrolix.xrm.app;

import android.content.Context;

import java.io.File;

public class Environment {

	public static File getRootDirectory(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is used instead.
        String filesDirPath = (filesDir != null ? filesDir : context.getFilesDir()).getAbsolutePath();
        String appName = context.getPackageName();
        File tempDir = new File(filesDirPath, appName);
        if(!tempDir.exists()) {
        	tempDir.mkdir();
        }
        return tempDir;
    }
	
	public static File getTempDirectory(Context context) {
        // Going through getRootDirectory makes sure the parent folder exists before "temp" is
        // created inside it.
        File baseDir = getRootDirectory(context);
        File tempDir = new File(baseDir, "temp");
        if(!tempDir.exists()) {
        	tempDir.mkdir();
        }
        return tempDir;
    }
}
