// Stand-in for the Acp library's request activity (com.mylhyl.acp.AcpActivity): asks the system
// for the permissions Acp passed in, then lets Acp report the outcome and finishes.
package com.mylhyl.acp;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class AcpActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            List<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Acp.onRequestResult(this, getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
        finish();
    }
}
