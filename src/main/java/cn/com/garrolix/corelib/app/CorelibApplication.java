/*
 * Application subclass that installs the crash handler at startup and keeps a list of live
 * activities. BaseActivity adds itself to the list when created and removes itself when destroyed,
 * which lets logout and exit finish every screen together.
 */
package cn.com.garrolix.corelib.app;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class CorelibApplication extends Application {

    private List<Activity> mRunningActivities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());
    }

    /**
     * 往列表中添加运行中的活动
     * 
     * @param activity 当前运行中的活动
     */
    public void addActivity(Activity activity) {
        mRunningActivities.add(activity);
    }

    /**
     * 从列表中移除活动
     * 
     * @param activity 当前运行中的活动
     */
    public void removeActivity(Activity activity) {
        mRunningActivities.remove(activity);
    }

    /**
     * 关闭所有Activity
     */
    public void finishAllActivity() {
        for (Activity activity : mRunningActivities) {
            // Activities that are already finishing are skipped, so none gets a second finish()
            // call.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 退出程序
     */
    public void exit() {
        finishAllActivity();
        // Ends the process right after asking each activity to finish.
        System.exit(0);
    }
}
