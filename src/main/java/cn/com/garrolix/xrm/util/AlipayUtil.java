/*
 * Recognises addresses that launch the Alipay app and hands them to the system as a view intent,
 * so they are never loaded inside the app.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 支付宝跳转
 */
public class AlipayUtil {

    /**
     * 是否为唤起支付宝应用的地址
     */
    public static boolean isAlipay(String url) {
        return url != null && (url.startsWith("alipays://") || url.startsWith("alipay://"));
    }

    /**
     * 打开支付宝；未安装时抛出 ActivityNotFoundException
     */
    public static void goAlipays(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
