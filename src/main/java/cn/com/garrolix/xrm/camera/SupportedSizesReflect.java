/*
 * Reads the camera's supported picture sizes by calling getSupportedPictureSizes through
 * reflection.
 */
package cn.com.garrolix.xrm.camera;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 通过反射读取相机支持的照片尺寸，机型不支持时返回 null
 */
public class SupportedSizesReflect {

    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters params) {
        try {
            Method method = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
            return (List<Camera.Size>) method.invoke(params);
        } catch (Exception e) {
            // Any failure, whether the method is missing or the invocation throws, yields null, so
            // callers must handle null as "sizes unknown".
            return null;
        }
    }
}
