package cn.com.garrolix.xrm.app;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.garrolix.corelib.app.CorelibApplication;

import com.activeandroid.ActiveAndroid;

public class XrmApplication extends CorelibApplication {
    public static Context applicationContext;

    static {
        // The native library loads when the class initialises, before onCreate, so stringFromJNI
        // is usable from then on.
        System.loadLibrary("native-lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This stays null until the application object has been created.
        applicationContext=this;
        // The database is initialised in the background. Code using ActiveAndroid right after
        // start-up may run before this finishes.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Initialize Active Android database framework
                ActiveAndroid.initialize(getApplicationContext());
                return null;
            }

        }.execute();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

    @Override
    public void exit() {
        super.exit();
    }

    public native String stringFromJNI();

}
