/*
 * Shows short or long toasts from any thread. A call from a background thread is re-posted to the
 * main looper, because a toast must be created on a looper thread.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示工具类，任何线程都可调用
 */
public final class ToastUtils {

    public static void shortToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void longToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        // On the main thread the toast shows at once. Otherwise it is queued and shows later, so
        // the context must still be usable when the Runnable runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }
}
