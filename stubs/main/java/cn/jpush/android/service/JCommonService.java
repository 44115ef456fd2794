/*
 * Stand-in for the push service's client SDK (JPush), which no registry serves: the SDK's core
 * service, which the app subclasses. It does nothing here.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
