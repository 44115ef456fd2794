package cn.com.garrolix.xrm.app;

import android.content.Context;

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
        // The database is initialised before any screen starts, since the login screen reads it
        // at once.
        // Initialize Active Android database framework
        ActiveAndroid.initialize(getApplicationContext());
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
