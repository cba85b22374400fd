/*
 * Works out where photos, videos and flight logs are stored, builds timestamped file names inside
 * those folders, and keeps user settings in the private shared-preferences file "table". On
 * Android 10 and later with scoped storage in force, each folder is the app-specific external
 * directory of the matching type; otherwise it is a folder under the shared storage root. The
 * folder getters return paths ending in a separator, so their result can be passed straight to
 * generatePicName or generateVideoName, which append the name. Each setting has a get/set pair on
 * its own key, and the getter supplies a fixed default when nothing has been stored yet.
 */
package com.velnorel.drone;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Constants {

    /**
     * 图片存储路径
     */
    public static String getPhotoPath(Context context) {
        // Scoped storage is assumed only when both the API level is at least Q and the legacy flag
        // is off; a legacy-mode install still writes to WiFiUFO/UFO_Photo under the shared root.
        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy() ?
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator :
                Environment.getExternalStorageDirectory() + File.separator +
                        "WiFiUFO" + File.separator +
                        "UFO_Photo" + File.separator;

        return path;
    }

    /**
     * 视频存储路径
     */
    public static String getVideoPath(Context context) {
        // Same choice as for photos, using the Movies directory or WiFiUFO/UFO_Video.
        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy() ?
                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator :
                Environment.getExternalStorageDirectory() + File.separator +
                        "WiFiUFO" + File.separator +
                        "UFO_Video"+ File.separator;

        return path;
    }

    /**
     * 航行日志存储路径
     */
    public static String getFlyLogFilePath(Context context) {
        // The legacy branch puts logs in a folder named after the package, with a fly_log
        // subfolder, rather than under WiFiUFO.
        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Environment.isExternalStorageLegacy() ?
                context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator :
                Environment.getExternalStorageDirectory() + File.separator +
                        context.getPackageName() + File.separator +
                        "fly_log" + File.separator;

        return path;
    }

    public static String generatePicName(String path){

        // Creates the whole directory chain first so the returned path can be opened for writing;
        // path must already end with a separator, because the name is joined by plain
        // concatenation.
        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }

        Date now = new Date();
        Random random = new Random();
        // Suffix in 0 to 9999, so two captures in the same second get different names unless both
        // draws match.
        int r = random.nextInt(10000);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Result is path + "pic_" + eight date digits + "_" + six time digits + "_" + r + ".jpg".
        String newName = path + "pic_" + format.format(now) + "_" + r + ".jpg";

        return newName;
    }

    public static String generateVideoName(String path){

        // Same steps as generatePicName, but with a "video_" prefix and an ".mp4" extension.
        File file = new File(path);
        if (!file.exists()){
            file.mkdirs();
        }

        Date now = new Date();
        Random random = new Random();
        int r = random.nextInt(10000);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String newName = path + "video_" + format.format(now) + "_" + r + ".mp4";

        return newName;
    }

    public static boolean getIsHighResolutionPreview(Context context){
        // Reads false until a value has been saved; all settings share the "table" file.
        boolean isHighResolutionPreview = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getBoolean("is_high_resolution", false);
        return isHighResolutionPreview;
    }

    public static void setIsHighResolutionPreview(Context context, boolean isHighResolutionPreview){
        // commit writes synchronously and blocks the calling thread until the value is stored; its
        // success flag is ignored.
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putBoolean("is_high_resolution", isHighResolutionPreview).commit();
    }


    public static boolean getIsRightHandMode(Context context){
        boolean isRightHandMode = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getBoolean("is_right_hand_mode", false);
        return isRightHandMode;
    }

    public static void setIsRightHandMode(Context context, boolean isRightHandMode){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putBoolean("is_right_hand_mode", isRightHandMode).commit();
    }


    public static boolean getIsGravitySensorControlMode(Context context){
        boolean isGravitySensorControlMode = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getBoolean("is_gravity_sensor_control_mode", false);
        return isGravitySensorControlMode;
    }

    public static void setIsGravitySensorControlMode(Context context, boolean isGravitySensorControlMode){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putBoolean("is_gravity_sensor_control_mode", isGravitySensorControlMode).commit();
    }

    public static int getWayPointDefaultAltitude(Context context){
        // Defaults to 5 when unset; the setter stores any int without a range check.
        int wayPointDefaultAltitude = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("waypoint_default_altitude", 5);
        return wayPointDefaultAltitude;
    }

    public static void setWayPointDefaultAltitude(Context context, int wayPointDefaultAltitude){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putInt("waypoint_default_altitude", wayPointDefaultAltitude).commit();
    }

    public static int getWayPointSpeed(Context context){
        // Defaults to 1 when unset.
        int waypointSpeed = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("waypoint_speed", 1);
        return waypointSpeed;
    }

    public static void setWayPointSpeed(Context context, int waypointSpeed){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putInt("waypoint_speed", waypointSpeed).commit();
    }

    public static int getWayPointStayTime(Context context){
        // Defaults to 1 when unset.
        int waypointStayTime = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getInt("waypoint_stay_time", 1);
        return waypointStayTime;
    }

    public static void setWayPointStayTime(Context context, int waypointStayTime){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putInt("waypoint_stay_time", waypointStayTime).commit();
    }

    public static String getRxTxProtocolName(Context context){
        // When no protocol has been chosen, "DFSGPSProtocol" is returned.
        String rxTxProtocolName = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getString("rxtx_protocol_name", "DFSGPSProtocol");
        return rxTxProtocolName;
    }

    public static void setRxTxProtocolName(Context context, String protocolName){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putString("rxtx_protocol_name", protocolName).commit();
    }

    public static String getDevicesSSID(Context context){
        // Returns an empty string when no SSID has been saved, so callers must test for empty
        // rather than null.
        String ssid = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getString("devices_ssid", "");
        return ssid;
    }

    public static void setDevicesSSID(Context context, String ssid){
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putString("devices_ssid", ssid).commit();
    }


}
