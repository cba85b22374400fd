/*
 * Launch screen that, the first time its window is attached, runs a protocol recognizer behind a
 * cancellable progress dialog, saves the recognized protocol name, and then tries to show the
 * connected device's firmware version. The play button asks for location and storage permissions,
 * checks that GPS is on, initializes the devices and opens the control screen, while the help
 * button opens an introduction screen. Quick repeated taps on the version text open the flight log
 * list. The recognition Disposable is shared by the dialog's cancel listener and onDestroy so that
 * either can stop it, and finish releases the devices.
 */
package com.velnorel.drone.activitys;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.NetworkUtils;
import com.velnorel.drone.R;
import com.velnorel.drone.RxTxProtocolRecognizer;
import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.drone.fly_log_file_activities.FlyLogFileListActivity;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.mr100devices.MR100CMDCommunicator;
import com.velnorel.mr100devices.MR100Devices;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class PlayActivity extends AppCompatActivity implements View.OnClickListener {
    private Button mHelpBtn;
    private Button mPlayBtn;
    private TextView mAppVersionText;
    private LinearLayout mWarningTips;
    private TextView mFirmwareVersionText;

    /**
     * Cleared at the end of the first onAttachedToWindow, so a later reattach of the window does
     * not start recognition a second time.
     */
    private boolean isFirstTimeStart = true;
    private Disposable recognizeProtocolTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_play);
        initView();

        // getVersionName returns null when the package lookup fails, and string concatenation then
        // shows "APP Ver:null".
        String versionName = getVersionName(this);
        mAppVersionText.setText("APP Ver:" + versionName);
    }

    private void initView() {
        mHelpBtn = (Button) findViewById(R.id.help_btn);
        mHelpBtn.setOnClickListener(this);

        mPlayBtn = (Button) findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(this);

        mAppVersionText = (TextView) findViewById(R.id.app_version_text);
        // The version text takes clicks only for the hidden multi-tap gesture handled in onClick.
        mAppVersionText.setOnClickListener(this);

        mWarningTips = (LinearLayout) findViewById(R.id.warning_tips);
        mWarningTips.setOnClickListener(this);

        mFirmwareVersionText = (TextView) findViewById(R.id.firmware_version_text);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(isFirstTimeStart) {
            //识别遥控器型号
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.matching_aircraft));
            // Back cancels the dialog and runs the cancel listener set below, but a touch outside
            // the dialog does not.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The Disposable is kept so that cancelling the dialog or destroying the activity can
            // stop recognition. Both callbacks post their work with runOnUiThread before touching
            // views or dialogs.
            recognizeProtocolTask = new RxTxProtocolRecognizer().process(this, new RxTxProtocolRecognizer.Callback() {
                @Override
                public void onSuccess(String protocolName) {
                    // The protocol name is saved on the callback's own thread before the UI work
                    // is posted, so it is already stored when the firmware check runs.
                    Constants.setRxTxProtocolName(getApplicationContext(), protocolName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success, failure and cancel each call checkIFNeedShowFirmwareVer, so
                            // the firmware line is attempted whatever the recognition outcome.
                            checkIFNeedShowFirmwareVer();
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.match_success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFail(final int reasonCode, String reasonMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkIFNeedShowFirmwareVer();
                            progressDialog.dismiss();
                            //无法连接时引导用户连接网络
                            if(reasonCode == -3)//无法识别的网络
                            {
                                // Only reason code -3 brings up the network settings dialog, and
                                // its button finishes the activity, which also releases the
                                // devices through the finish override; every other code only shows
                                // a toast.
                                NetworkUtils.showNetworkSettingDialog(PlayActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PlayActivity.this.finish();
                                    }
                                });
                            }
                            else
                            {
                                Toast.makeText(PlayActivity.this, getString(R.string.match_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // The listener is attached after process() has returned, so recognizeProtocolTask is
            // already assigned when dispose is called here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    recognizeProtocolTask.dispose();
                    Toast.makeText(PlayActivity.this, getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                    checkIFNeedShowFirmwareVer();
                }
            });
        }
        isFirstTimeStart = false;
    }

    /**
     * Handles two device types. For FH devices it shows the first 8 characters of firmwareFlag,
     * and only when the flag is non-null, has at least 8 characters and contains no '?'; a
     * 12-character flag shows its first 8. For MR100 devices it registers a result callback and
     * then calls connect. A null device or any other type changes nothing, and when a check fails
     * the view's visibility is left unchanged.
     */
    public void checkIFNeedShowFirmwareVer()
    {
        final Devices devices = DevicesUtil.getCurrentConnectDevices();
        if(devices instanceof  FHDevices)//如果为FH设备，则获取固件版本
        {
            String firmwareFlag = ((FHDevices)devices).firmwareFlag;
            if(firmwareFlag != null && firmwareFlag.length() >= 8 && !firmwareFlag.contains("?"))
            {
                mFirmwareVersionText.setVisibility(View.VISIBLE);
                mFirmwareVersionText.setText("Firmware Ver:" + firmwareFlag.substring(0,8));
            }
        }
        else if(devices instanceof MR100Devices)//如果为M-R100，则获取固件版本
        {
            Log.e("aaaaaa", "checkIFNeedShowFirmwareVer: ");
            // The callback is registered before connect is called, and the firmware text is shown
            // only when the result code is zero or more.
            devices.getCMDCommunicator().getDevicesMACString(true, 5, new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int result, String connectResult) {
                    if(result >=0) {
                        mFirmwareVersionText.setVisibility(View.VISIBLE);
                        mFirmwareVersionText.setText("Firmware Ver:" + ((MR100CMDCommunicator)devices.getCMDCommunicator()).firmwareVersion);
                    }
                }
            });
            devices.getCMDCommunicator().connect();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.warning_tips:
                mWarningTips.setVisibility(View.GONE);
                break;
            case R.id.help_btn:
                Intent intent = new Intent(this, IntroductionActivity.class);
                startActivity(intent);
                break;
            case R.id.play_btn:
                startControlActivity();
                break;
            case R.id.app_version_text:
                // A tap counts only if it comes within 1000 ms of the previous tap, and any longer
                // gap resets the count to 0. The first tap always resets, because lastClickTime
                // starts at 0. So five quick taps raise the count to 4 and open the log list, and
                // the count then returns to 0.
                if(System.currentTimeMillis()-lastClickTime<1000)
                {
                    clickCount++;
                    if(clickCount==4)
                    {
                        Intent intent2 =  new Intent(this, FlyLogFileListActivity.class);
                        startActivity(intent2);
                        clickCount=0;
                    }
                }
                else
                {
                    clickCount = 0;
                }
                // The timestamp is updated on every tap, so each gap is measured from the tap just
                // before it and not from the first tap.
                lastClickTime = System.currentTimeMillis();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Devices are released on every finish path, including the one from the network settings
        // dialog.
        DevicesUtil.releaseDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recognizeProtocolTask != null) {
            // The null check covers an activity destroyed before its window was ever attached,
            // when no recognition task has been created.
            recognizeProtocolTask.dispose();
        }
    }

    /**
     * These fields hold the multi-tap state read and written by onClick for the app version text.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;

    /**
     * Returns null, after printing the stack trace, when the package manager cannot find this
     * app's package.
     */
    public static String getVersionName(Context context) {
        String version = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // 获取版本名
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private void startControlActivity()
    {
        // Location and storage permissions are requested together. onGranted runs only when all
        // four are granted, and onDenied is empty, so a denial leaves the user on this screen with
        // no message.
        Acp.getInstance(this).
                request(new AcpOptions.Builder().
                                setPermissions(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ).build(),
                        new AcpListener() {
                            @Override
                            public void onGranted() {

                                // GPS is checked only after the permissions are granted. When it
                                // is off, the dialog is shown and no devices are initialized, so
                                // the user has to press play again after turning it on.
                                if(!isOpenGPS())
                                {
                                    showOpenGPSDialog();
                                    return;
                                }
                                // The devices are initialized here, before ControlActivity starts,
                                // and finish later releases them.
                                DevicesUtil.initDevices(getApplicationContext());//初始化设备
                                Intent intent = new Intent(PlayActivity.this, ControlActivity.class);
                                startActivity(intent);
                            }
                            @Override
                            public void onDenied(List<String> permissions) {

                            }
                        });
    }

    /**
     * Only the GPS provider is checked, so network-based location alone counts as off.
     */
    private boolean isOpenGPS() {
        LocationManager locationManager
                = (LocationManager) getApplication().getSystemService(LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    private void showOpenGPSDialog()
    {
        // Cancel has no listener and just closes the dialog. OK opens the system location
        // settings, and neither button retries the launch.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.open_location))
                .setMessage(getString(R.string.make_sure_gps_is_open))
                // 添加取消
                .setNegativeButton(getString(R.string.cancel), null)
                // 添加确定
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).show();
    }
}
