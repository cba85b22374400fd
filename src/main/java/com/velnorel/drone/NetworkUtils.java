/*
 * Reads the phone's active network from ConnectivityManager, and when it is not Wi-Fi offers a
 * dialog that opens the system Wi-Fi settings. isMobile and checkIfNeedShowDialog share the same
 * lookup, where no active network counts as not mobile and as needing the dialog.
 */
package com.velnorel.drone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class NetworkUtils {

    /** Whether the phone's active network is mobile data. */
    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null result means no active network, reported as not mobile.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active.
        return connectivityManager.getActiveNetworkInfo();
    }

    /** Offers the Wi-Fi settings; each button then calls the listener (may be null). */
    public static void showNetworkSettingDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.network_setting_title)
                .setMessage(R.string.network_setting_message)
                .setNegativeButton(R.string.cancel, listener)
                .setPositiveButton(R.string.wifi_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings open first; the listener then gets the positive button's which
                        // value.
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                }).show();
    }

    /** Shows the network dialog when the phone is not on Wi-Fi. */
    public static void checkIfNeedShowDialog(Activity activity) {
        NetworkInfo info = getActiveNetworkInfo(activity);
        // No active network also shows the dialog.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            showNetworkSettingDialog(activity, null);
        }
    }
}
