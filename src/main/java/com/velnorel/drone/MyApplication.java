/*
 * Application subclass that, as the process starts, creates the flight-log writer and opens a
 * single LiteOrm database on "fly_record.db", then hands both to the rest of the app through
 * getters. The database handle is static and the writer belongs to the instance; both stay null
 * until onCreate has run.
 */
package com.velnorel.drone;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.litesuits.orm.LiteOrm;
import com.velnorel.drone.fly_log_file_activities.FlyLogFileWritter;

import io.reactivex.disposables.Disposable;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    private static LiteOrm liteOrm;


    private FlyLogFileWritter flyLogFileWritter;
    private Disposable wifiReconnectTask;

    @Override
    public void onCreate() {
        super.onCreate();
        flyLogFileWritter = new FlyLogFileWritter(getApplicationContext());
        liteOrm = LiteOrm.newSingleInstance(this, "fly_record.db");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public FlyLogFileWritter getFlyLogFileWritter() { return flyLogFileWritter; }

    /**
     * Looks up this package's own PackageInfo; returns null if the lookup throws
     * NameNotFoundException, after printing the stack trace.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public LiteOrm getLiteOrm(){
        return liteOrm;
    }

}
