/*
 * An unbound service (onBind returns null) that creates a Timer when it is constructed and checks
 * the static INTERVAL each time it is started, returning the superclass start result in every
 * case.
 */
package cn.com.garrolix.xrm.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;

public class RealtimeLocationService extends Service {
    /**
     * Starts at -1; any value of zero or below takes the early-return branch in onStartCommand.
     */
    public static int INTERVAL = -1;

    private Timer mTimer;

    public RealtimeLocationService() {
        mTimer = new Timer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (INTERVAL <= 0) {
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
