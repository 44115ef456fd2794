/*
 * Subclasses JPush's JCommonService unchanged, giving the app its own service class.
 */
package cn.com.garrolix.xrm.util.jpush;

import cn.jpush.android.service.JCommonService;

public class MyJPushService extends JCommonService {
}
