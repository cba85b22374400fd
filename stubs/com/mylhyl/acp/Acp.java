// Stand-in for the Acp library (com.mylhyl.acp.Acp): run-time permission requests. Reports at once
// when every permission is already granted; otherwise AcpActivity asks for the rest.
package com.mylhyl.acp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * No rationale dialog is shown here, and no denied dialog that leads to the app settings, unlike
 * Acp, which shows both from the messages set on AcpOptions.
 */
public class Acp {
    private static AcpListener pendingListener;
    private final Context context;

    private Acp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : options.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        pendingListener = listener;
        context.startActivity(new Intent(context, AcpActivity.class)
                .putStringArrayListExtra(AcpActivity.EXTRA_PERMISSIONS, missing)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Called by AcpActivity once the user has answered (or dismissed) the system dialog. */
    static void onRequestResult(Context context, List<String> requested) {
        AcpListener listener = pendingListener;
        pendingListener = null;
        if (listener == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (String permission : requested) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied(denied);
        }
    }
}
