/*
 * Holds the interval value of the realtime location configuration that
 * LocationManager.getRealtimeLocationConfig reads from the server.
 */
package cn.com.garrolix.xrm.location;

public class RealtimeLocationConfigModel {
    private int mInterval;

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        this.mInterval = interval;
    }
}
