/*
 * Runs the drone flight screen. It builds a flight-control protocol on top of the connected
 * device's RxTx channel, shows live video, maps and telemetry, and turns button taps and rocker
 * moves into protocol commands: unlock, takeoff, landing, flyback, and the follow, surround,
 * spiral and waypoint modes. Status arrives through droneMsgCallback, which formats values on the
 * calling thread and then updates views on the UI thread, using last-seen fields so notifications,
 * log lines and voice prompts fire only when a state changes. onCreate builds views, sound pools
 * and the protocol; onResume connects the command, video and control channels and starts timers;
 * onPause and finish tear them down. The timers read mDroneStatusModel, droneAltitude,
 * phoneGPSLocation and currentFlyRecordBeanSample, which the status handler writes on each update.
 */
package com.velnorel.drone.control_activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.guanxukeji.drone_rocker.ControlListener;
import com.guanxukeji.drone_rocker.ControlPanel;
import com.guanxukeji.videobackgroundmusicpicker.BGMPicker;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.VerticalRangeSeekBar;
import com.litesuits.orm.LiteOrm;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.MyApplication;
import com.velnorel.drone.NetworkUtils;
import com.velnorel.drone.R;
import com.velnorel.drone.activitys.FindDroneActivity;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.drone.control_activity.filter_windows.FilterListAdapter;
import com.velnorel.drone.control_activity.filter_windows.MyFilterChoosePopupWindows;
import com.velnorel.drone.control_activity.fly_record.FlyRecordBean;
import com.velnorel.drone.control_activity.fly_record.FlyRecordPopupWindows;
import com.velnorel.drone.fly_log_file_activities.FlyLogFileListActivity;
import com.velnorel.drone.widget.NotificationBar;
import com.velnorel.fhdevices.FHCMDCommunicator;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.fhdevices.FHRxTxCommunicator;
import com.velnorel.gesturerecognition.GestureReconizerHelper;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsBean;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsChoosePopupWindows;
import com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows.ParticleEffectsListAdapter;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;
import com.velnorel.mr100devices.MR100Devices;
import com.velnorel.mr100devices.MR100RxTxCommunicatorByUDP;
import com.velnorel.mr100devices.MR100VideoCommunicator;
import com.velnorel.rxtxprotocol.RxTxProtocolFactory;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;
import com.velnorel.rxtxprotocol.blue_light_gps_protocol.BlueLightGPSProtocol;
import com.velnorel.rxtxprotocol.dfs_gps_protocol.DFSGPSProtocol;
import com.velnorel.rxtxprotocol.f200_gps_protocol.F200GPSProtocol;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYBlueLightGPSProtocol;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.internal.holder.BaseMapViewHolder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import tv.danmaku.ijk.media.player_gx.IMediaPlayer;

/**
 * One activity serves as both click and checked-change listener, so onClick and onCheckedChanged
 * each dispatch on the view ID. Several toggles register both: the click branch only closes the
 * tools menu, and the checked branch does the real work.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final static String TAG = "ControlActivity";

    /**
     * Two alternative control bars. The MV button shows controlBarMVGroup and hides
     * controlBarDefault, and the close button swaps them back and resets every MV effect that is
     * still on.
     */
    private ViewGroup controlBarDefault, controlBarMVGroup;
    private Button controlBarBackButton;
    private Button controlBarSwitchCamera;
    private Button controlBarMV;
    private Button controlBarAlbum;
    private Button controlBarTakeoff;
    private Button controlBarFlyAway;
    private Button controlBarTakePicture;
    private ToggleButton controlBarRecordVideo;
    private ToggleButton controlBarScale;
    private Button controlBarFindDrone;
    private Button controlBarSpiralUp;
    private ToggleButton controlBarGesture;
    private ToggleButton controlBarTimeLapseVideo;
    private ToggleButton controlBarPortraitVideo;
    private ToggleButton controlBarVrMode;
    private ToggleButton controlBarCoolVideo;
    private ToggleButton controlBarMvScale;
    private ToggleButton controlBarMvFilter;
    private Button controlBarMvAlbum;
    private Button controlBarMusicList;
    /**
     * controlBarMenu shows or hides mControlToolsContainer through toggleMenu. Most tool actions
     * and any touch-down outside the container uncheck it again.
     */
    private ToggleButton controlBarClose, controlBarMenu;
    private Button controlBarMvTakePicture;
    private ToggleButton controlBarMvRecordVideo;
    private ControlPanel rockerControlPanel;
    private VerticalRangeSeekBar mMagnifySeekbar;
    private ImageView receiveImg;
    private ProgressBar receiveImgProgress;
    private FrameLayout receiveImgContainer, mVideoViewContainer;
    private TextureMapView mBigMap, mMiniMap;
    private NotificationBar mNotificationBar;
    private ImageView mControlBarElectricQuantityImg;
    private ImageView mControlBarWifiSignal;
    private ImageView mControlBarGpsSignal;
    private TextView mControlBarGpsText;
    private TextView mDistanceText;
    private TextView mAltitudeText;
    private TextView mHorizontalSpeedText;
    private TextView mVerticalSpeedText;
    private Button mControlBarSetting;
    private ToggleButton mControlBarRocker;
    private ToggleButton mFlyModeWaypoint;
    private ToggleButton mFlyModeFollowMe;
    private ToggleButton mFlyModeSurround;
    private View mControlToolsContainer;
    private TextView mWaypointAltitudeId;
    private TextView mWaypointAltitudeContent;
    private SeekBar mWaypointAltitudeSeekbar;
    private Button mWaypointClear;
    private Button mWayPointSend;
    private View mWaypointModeToolBar;
    private Button mControlBarFlyback;
    private Button mControlBarRotate;
    private Button mFlyRecord;
    private ToggleButton mControlBarShowRecordBtn;
    private TextView mControlBarElectricQuantityText;
    private Button mControlBarEmergencyStop;
    private Button mControlBarLanding;
    private TextView mControlBarRecordTimeText;
    private ImageView mControlBarRemoteSignal;
    private TextView mControlBarRemoteSignalText;
    private LinearLayout mControlBarExitCurrentFlightModeBtn;
    private LinearLayout mControlBarIndoorModeWarning;
    private LinearLayout mControlBarCompassJammedWarning;
    private ToggleButton mControlAvoidSwitchBtn;

    private TextView mControlBarMVRecordTimeText;

    private IjkVideoView ijkVideoView;
    /**
     * Plays the shutter click. It is created with room for 100 simultaneous streams, so quick
     * repeated shots do not cut each other off.
     */
    private SoundPool mEffectSoundPool;
    private int shutterSoundID;
    private FlyRecordPopupWindows flyRecordPopupWindows;
    /**
     * Set only by the portrait-video toggle. When true, magnification from the seekbar is ignored,
     * photos are screen captures instead of downloads from the device, and recordings are forced
     * to 720x1280.
     */
    private boolean isPortrait;
    private ParticleEffectsChoosePopupWindows particleEffectsChoosePopupWindows;
    private MyFilterChoosePopupWindows filterChoosePopupWindows;
    /**
     * Flipped on each rotate click, and the new value is sent to the device's command channel.
     */
    private boolean isReversal;
    private AlertDialog sendWayPointDialog;
    private WaypointSettingsPopupWindows waypointSettingsPopupWindows;
    private GestureReconizerHelper gestureReconizerHelper;
    private TextView mCalibrationDialogCancel;
    private TextView mCalibrationDialogOk;
    /**
     * Voice prompts for drone warnings. It is created in onCreate with a maximum of one stream, so
     * at most one prompt plays at a time.
     */
    private SoundPool mDroneWarningSoundPool;
    /**
     * Incremented by the load-complete listener once per loaded sample, whatever the load status.
     * The status handler ignores every update until this reaches 11, which equals the number of
     * warning samples loaded in onCreate.
     */
    private int mDroneWarningSoundLoadCompletedCounts;
    /**
     * Sample IDs returned by load. They stay 0 when onCreate returns early because no device is
     * connected.
     */
    private int lowPowerSound;
    private int droneLandingSound;
    // The streams that play returned for the looping warnings: stop takes these, not the sound IDs.
    private int lowPowerStreamID;
    private int droneLandingStreamID;
    private int gpsIsJammedSound;
    private int flybackSound;
    private int indoorModeSound;
    private int gpsSearchSuccessfulSound;
    private int gpsInTheSearchSound;
    private int returnHasBeenCancelledSound;
    private int calibCompassAccordingInstructionsSound;
    private int xAxisCalibrationCompletedSound;
    private int yAxisCalibrationCompletedSound;
    /**
     * Made visible 2 seconds after onCreate and hidden again at 7 seconds, using delayed posts on
     * the video view.
     */
    private View mFirstTimeOpenWarningTips;
    private View mControlToolsBarIconLine3;
    private View mControlToolsBarTextLine3;
    /**
     * Created on first need by showCompassCalibrationVideo. While it is showing, the status
     * handler drives its step videos from the compass calibration flags.
     */
    private CompassCalibrationTutorialVideoPopupWindow tutorialVideoPopupWindow;
    private AnimationLinearLayout mCalibrationDialogContainer;
    private View mControlBackground;
    /**
     * True only during the 35-second DFS spiral-up sequence. In that time the Surround mode
     * notification uses the spiral text (index 21) instead of the plain surround text (index 18).
     */
    private boolean isSpiralUp;

    /**
     * True when the default locale's language code contains "zh". It selects which stretch formula
     * the MR100 with BlueLight display scaling uses for distance.
     */
    private boolean isChinese;

    /**
     * Starts as the main camera and flips on each switch-camera click. While isOpticalClose is
     * true, switching away from the main camera is refused.
     */
    private boolean isMainCamera = true;

    /**
     * Taken from DevicesUtil in onCreate. A null value means no device was connected: onCreate
     * returns before creating rxTxProtocol, and most command paths check for null first.
     */
    private Devices devices;
    /**
     * Which view is large: true shows the big map with the video shrunk to a corner, false the
     * full-screen video with the mini map. toggleVideoAndMap animates between the two.
     */
    private boolean shouldShowBigMap = false;
    private Disposable sendRecordCMDTask;
    private Disposable countRecordTimeTask;
    /**
     * rcFastMode from the previous HY status update. It detects the step out of value 3 so that
     * normal fly mode is sent once on that edge.
     */
    private int lastRcFastMode;

    /**
     * True between onAttachedToWindow and onDetachedFromWindow. The status handler stops the rest
     * of an update instead of showing the calibration video while the window is detached.
     */
    private boolean isAttach;

    /**
     * An accessibility delegate whose send methods do nothing and whose dispatch and action
     * methods report the event as handled. onCreate attaches it to the six telemetry text views,
     * so their text changes on every status update raise no accessibility events.
     */
    private final View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {

        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return true;
        }

        @Override
        public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
            // Returning null leaves the view without a custom node provider.
            return null;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return true;
        }

        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {

        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {

        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

        }

        @Override
        public void addExtraDataToAccessibilityNodeInfo(View host, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {

        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            return true;
        }

        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {

        }
    };

    /**
     * Made in onCreate by RxTxProtocolFactory from the saved protocol name. The many instanceof
     * checks on it select per-protocol behaviour for display, sounds, commands and logging. It
     * stays null if onCreate returned for lack of a device.
     */
    private RxTxProtocol rxTxProtocol;
    /**
     * flyBackStatus seen on the previous accepted update. The landing sound is started or stopped
     * only when this value changes.
     */
    private int lastFlyBackStatus;
    /**
     * Time of the last automatic HY flyback command. Automatic HY flyback commands are sent at
     * most once every 5000 ms.
     */
    private long lastHYFlyBackTime;
    /**
     * Registered with rxTxProtocol in onResume and removed in finish. Each callback hops to the UI
     * thread before touching views. The fields inside hold per-callback memory of the last values
     * acted on.
     */
    private final DroneMsgCallback droneMsgCallback = new DroneMsgCallback() {
        @Override
        public void droneFirmwareMsg(String firmware, String compassX, int altitude) {
        }

        //last value
        private DroneStatusModel.FlyStateType lastFlyType;
        // Index of the sensor-init error text last shown, so the same error is not re-posted to
        // the notification bar.
        private int lastInitError;
        private int lastTemperatureWarning;
        // Counts every status update, including those dropped while warning sounds are still
        // loading. The test-info request uses its parity.
        private long updateCount = 0;
        // DecimalFormat with pattern "0.0" always gives one decimal digit, so 143 is shown as
        // "143.0" and 2.345 as "2.3".
        final DecimalFormat decimalFormat1Place = new DecimalFormat("0.0");
        // Formatted on the calling thread and read later by the UI runnable. The runnable shows
        // whatever these fields hold when it runs.
        String distanceString = "";
        String altitudeString = "";
        String speedHString = "";
        String speedVString = "";
        String batteryVoltageString = "";

        @Override
        public void droneStatusUpdate(DroneStatusModel droneStatusModel) {
            // Stored so the log writer can stamp its lines with the time of the data, not the time
            // of writing.
            updateDroneStatusTime = System.currentTimeMillis();
            int rssi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi();
            // calculateSignalLevel(rssi, 6) maps the phone's Wi-Fi RSSI onto levels 0 to 5, which
            // become the image level of the Wi-Fi icon.
            int signal = WifiManager.calculateSignalLevel(rssi, 6);
            // With the BlueLight protocol, gpsMode 2 is folded into 0, so later checks against
            // gpsMode 1 treat it like mode 0.
            if (rxTxProtocol instanceof BlueLightGPSProtocol && droneStatusModel.gpsMode == 2) {
                droneStatusModel.gpsMode = 0;
            }
            // Only the displayed altitude is stretched: for an MR100 device with BlueLight
            // protocol and a Chinese locale, the part above 30 is multiplied. Example: 40 becomes
            // (40 - 30) * 5.22222 + 30 = 82.2222, truncated to 82. droneAltitude keeps the raw
            // value.
            double showAltitude = droneStatusModel.altitude;
            if (devices instanceof MR100Devices && rxTxProtocol instanceof BlueLightGPSProtocol) {
                if (isChinese && droneStatusModel.altitude > 30) {
                    showAltitude = (int) ((showAltitude - 30) * 5.22222 + 30);
                }
            }
            // Distance display for MR100 with BlueLight. In a Chinese locale, values above 40 are
            // stretched: 50 becomes (50 - 40) * 10.375 + 40 = 143.75, truncated to 143. In other
            // locales every value is multiplied by 2.5: 10 becomes 25.
            double distance = droneStatusModel.homeDistance;
            if (devices instanceof MR100Devices && rxTxProtocol instanceof BlueLightGPSProtocol) {
                if (isChinese) {
                    if (distance > 40) {
                        distance = (distance - 40) * 10.375 + 40;
                        distance = (int) distance;
                    }
                } else {
                    distance = distance * 2.5;
                    distance = (int) distance;
                }
            }
            distanceString = decimalFormat1Place.format(distance) + "m";
            altitudeString = decimalFormat1Place.format(showAltitude) + "m";
            speedHString = decimalFormat1Place.format(droneStatusModel.speedH) + "m/s";
            speedVString = decimalFormat1Place.format(droneStatusModel.speedV) + "m/s";
            batteryVoltageString = decimalFormat1Place.format(droneStatusModel.batteryVoltage) + "V";

            // Copies that the anonymous runnable can capture, since distance and showAltitude are
            // reassigned above.
            double finalDistance = distance;
            double finalShowAltitude = showAltitude;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ++updateCount;

                    // On every even update, that is every second accepted callback, BlueLight is
                    // asked again to keep sending the test-info data that droneTestInfoUpdate
                    // receives.
                    if (updateCount % 2 == 0) {
                        if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                            rxTxProtocol.setDisplayTestInfo(true, true);//更新测试数据
                        }
                    }
                    // Until all warning sounds have loaded, the update changes nothing on screen
                    // and no last-value field moves. Transitions seen during loading are therefore
                    // handled on the first update after loading.
                    if (mDroneWarningSoundLoadCompletedCounts < 11) {
                        return;
                    }
                    // The last accepted model is shared with the 2-second log writer, the DFS
                    // spiral-up checks and the branches further down that read mDroneStatusModel.
                    mDroneStatusModel = droneStatusModel;
                    // The phone position is sampled from the big map here, so the log writer only
                    // sees positions as fresh as the last status update.
                    phoneGPSLocation = mBigMap.getGPSLocation();
                    mDistanceText.setText(distanceString);
                    mAltitudeText.setText(altitudeString);
                    // The raw altitude, not the scaled display value. Waypoints, follow-me,
                    // surround and the spiral-up height check read it, and it is reset to 0 in
                    // onResume.
                    droneAltitude = droneStatusModel.altitude;
                    mHorizontalSpeedText.setText(speedHString);
                    mVerticalSpeedText.setText(speedVString);
                    mControlBarGpsText.setText(String.valueOf(droneStatusModel.satelliteNum));
                    // BlueLight and F200 report a battery percentage; every other protocol shows
                    // the formatted voltage instead.
                    if (rxTxProtocol instanceof BlueLightGPSProtocol || rxTxProtocol instanceof F200GPSProtocol) {
                        mControlBarElectricQuantityText.setText(droneStatusModel.batteryLevel + "%");
                    } else {
                        mControlBarElectricQuantityText.setText(batteryVoltageString);
                    }

                    if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                        // HY only. While the remote reports rcFastMode 3, flyback is re-sent at
                        // most once per 5 seconds. Example: updates at 0 s, 2 s and 6 s send at 0
                        // s and 6 s only. The first update whose rcFastMode is not 3 sends normal
                        // fly mode once.
                        if (droneStatusModel.rcFastMode == 3 && System.currentTimeMillis() - lastHYFlyBackTime > 5000) {
                            rxTxProtocol.setFlyback(true);
                            lastHYFlyBackTime = System.currentTimeMillis();
                        }
                        if (lastRcFastMode == 3 && droneStatusModel.rcFastMode != 3) {
                            rxTxProtocol.setNormalFlyMode(true);
                        }
                        lastRcFastMode = droneStatusModel.rcFastMode;
                    }
                    // The raw status numbers are used directly as drawable levels for the battery,
                    // GPS and remote-signal icons.
                    mControlBarElectricQuantityImg.setImageLevel(droneStatusModel.lowPowerWarning);
                    mControlBarGpsSignal.setImageLevel(droneStatusModel.satelliteNum);
                    mControlBarRemoteSignal.setImageLevel((int) droneStatusModel.remoteRssi);
                    mControlBarWifiSignal.setImageLevel(signal);
                    // Drone markers move only when droneLat is non-zero. Heading comes from a
                    // per-protocol source: HY reverses yaw (yaw 90 gives bearing 270), the MR100
                    // BlueLight pair uses testInfo.yaw, and all others use yawAngle as is.
                    if (droneStatusModel.droneLat != 0) {
                        Location location = new Location("");
                        location.setLatitude(droneStatusModel.droneLat);
                        location.setLongitude(droneStatusModel.droneLng);
                        if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                            location.setBearing(360 - (float) droneStatusModel.yawAngle);
                        } else if (isLSX38Drone()) {
                            location.setBearing(droneStatusModel.testInfo.yaw);
                        } else {
                            location.setBearing((float) droneStatusModel.yawAngle);
                        }
                        mMiniMap.updateDroneGPSLocation(location);
                        mBigMap.updateDroneGPSLocation(location);
                    }
                    //采样数据
                    currentFlyRecordBeanSample.setFly_altitude(finalShowAltitude);
                    // The sample bean gets the display-scaled altitude and distance plus raw
                    // speeds and position. startAutoSaveFlyRecord copies whatever it holds every 5
                    // seconds.
                    currentFlyRecordBeanSample.setFly_distance(finalDistance);
                    currentFlyRecordBeanSample.setFly_horizontal_speed(droneStatusModel.speedH);
                    currentFlyRecordBeanSample.setFly_vertical_speed(droneStatusModel.speedV);
                    currentFlyRecordBeanSample.setFly_latitude(droneStatusModel.droneLat);
                    currentFlyRecordBeanSample.setFly_longitude(droneStatusModel.droneLng);

                    // Opens the compass tutorial automatically when either axis still needs
                    // calibration, no tutorial is showing and the drone is Locked. If the window
                    // is detached, the rest of this update is skipped.
                    if ((droneStatusModel.compassCalibrationX == 0 || droneStatusModel.compassCalibrationY == 0)
                            && (tutorialVideoPopupWindow == null || !tutorialVideoPopupWindow.isShowing())
                            && droneStatusModel.flyState == DroneStatusModel.FlyStateType.Locked) {
                        if (!isAttach) return;
                        showCompassCalibrationVideo();
                        ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器开始校准！\t\n", true);
                        mDroneWarningSoundPool.play(calibCompassAccordingInstructionsSound, 1, 1, 1, 0, 1);
                    }
                    // Steps through the tutorial from the status flags. locked_rotor pauses and
                    // shows failure, then carries on. X pending plays step one; Y pending plays
                    // step two. GPS fine while on step three closes it; otherwise step three
                    // plays. Every branch except locked_rotor ends the update, so later warning
                    // handling waits until the tutorial closes.
                    if (tutorialVideoPopupWindow != null && tutorialVideoPopupWindow.isShowing()) {
                        boolean compassCalibrationX = droneStatusModel.compassCalibrationX == 0;
                        boolean compassCalibrationY = droneStatusModel.compassCalibrationY == 0;
                        boolean lockedRotor = droneStatusModel.flyState == DroneStatusModel.FlyStateType.locked_rotor;
                        if (lockedRotor) {
                            tutorialVideoPopupWindow.pauseVideo();
                            tutorialVideoPopupWindow.showFailText();
                        } else if (compassCalibrationX) {
                            tutorialVideoPopupWindow.playStepOneVideo();
                            return;
                        } else if (compassCalibrationY) {
                            // The X-done prompt and log line fire only on entering step two (tag
                            // not yet 2), not on every update spent there.
                            if (tutorialVideoPopupWindow.getPlayingTag() != 2) {
                                mDroneWarningSoundPool.play(xAxisCalibrationCompletedSound, 1, 1, 1, 0, 1);
                                ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器X轴校准完成！\t\n", true);
                            }
                            tutorialVideoPopupWindow.playStepTwoVideo();
                            return;
                        } else if (droneStatusModel.gpsFine && tutorialVideoPopupWindow.PlayingTag == 3) {
                            tutorialVideoPopupWindow.autoDismiss();//校准完成
                            return;
                        } else {
                            // Likewise, the Y-done prompt fires once, on entering step three. The
                            // MR100 BlueLight pair then closes the window at once instead of
                            // waiting for GPS.
                            if (tutorialVideoPopupWindow.getPlayingTag() != 3) {
                                mDroneWarningSoundPool.play(yAxisCalibrationCompletedSound, 1, 1, 1, 0, 1);
                                ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器Y轴校准完成！\t\n", true);
                            }
                            tutorialVideoPopupWindow.playStepThreeVideo();
                            if(isLSX38Drone()) {
                                tutorialVideoPopupWindow.dismiss();//LSX38校准完成，我们让提示弹窗直接消失
                            }
                            return;
                        }
                    }

                    // lowPowerWarningFlag holds the last warning level acted on, so each level is
                    // announced once per change rather than on every update. Levels 1 and 2 start
                    // a looping sound (loop -1) that keeps playing until a stop call. Going back
                    // to level 0 stops both warning streams.
                    if (lowPowerWarningFlag != droneStatusModel.lowPowerWarning) {//电量告警低电量通知声音
                        // Stopping the streams also needs droneLandingSound to be non-zero,
                        // meaning the sample was loaded.
                        if (droneStatusModel.lowPowerWarning == 0 && droneLandingSound != 0) {
                            mDroneWarningSoundPool.stop(droneLandingStreamID);
                            mDroneWarningSoundPool.stop(lowPowerStreamID);
                        }
                        if (droneStatusModel.lowPowerWarning == 1) {
                            lowPowerStreamID = mDroneWarningSoundPool.play(lowPowerSound, 1, 1, 1, -1, 1);
                            mNotificationBar.addTemporaryInformation(notificationTexts[10], notificationLevels[10]);
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器1级低电！\t\n", true);
                        }
                        if (droneStatusModel.lowPowerWarning == 2) {
                            droneLandingStreamID = mDroneWarningSoundPool.play(droneLandingSound, 1, 1, 1, -1, 1);
                            mNotificationBar.addTemporaryInformation(notificationTexts[11], notificationLevels[11]);//通知栏通知
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器2级低电！\t\n", true);
                        }
                        lowPowerWarningFlag = droneStatusModel.lowPowerWarning;
                    }
                    // Handles each fly-state transition once: unlock notices, the indoor warning
                    // when gpsMode is not 1, stopping the landing loop on Locked, setting the home
                    // point on takeoff, and a permanent notice for locked_rotor. DFS also treats
                    // UnlockedAndTakeOff as the unlock event.
                    if (droneStatusModel.flyState != lastFlyType) {//飞行状态变化时
                        if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedNotTakeOff) {
                            mNotificationBar.addTemporaryInformation(notificationTexts[3], notificationLevels[3]);//通知栏通知
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器解锁！\t\n", true);
                            if (droneStatusModel.gpsMode != 1) {
                                mDroneWarningSoundPool.play(indoorModeSound, 1, 1, 1, 0, 1);//解锁后才去通知语音：已进入室内模式
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[2], notificationLevels[2]);
                                mControlBarIndoorModeWarning.setVisibility(View.VISIBLE);
                            }
                        } else if (rxTxProtocol instanceof DFSGPSProtocol &&
                                droneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff) {
                            mNotificationBar.addTemporaryInformation(notificationTexts[3], notificationLevels[3]);//通知栏通知
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器解锁！\t\n", true);
                            if (droneStatusModel.gpsMode != 1) {
                                mDroneWarningSoundPool.play(indoorModeSound, 1, 1, 1, 0, 1);//解锁后才去通知语音：已进入室内模式
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[2], notificationLevels[2]);
                                mControlBarIndoorModeWarning.setVisibility(View.VISIBLE);
                            }
                        }
                        if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.Locked) {
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器上锁！\t\n", true);
                            mDroneWarningSoundPool.stop(droneLandingStreamID);
                        }
                        // A home point is set only when both coordinates are above 1, which rules
                        // out zero or missing coordinates. It goes to both maps.
                        if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff
                                && droneStatusModel.droneLat > 1 && droneStatusModel.droneLng > 1) {
                            Location rthLocation = new Location("");
                            rthLocation.setLatitude(droneStatusModel.droneLat);
                            rthLocation.setLongitude(droneStatusModel.droneLng);
                            mMiniMap.updateRTHLocation(rthLocation);
                            mBigMap.updateRTHLocation(rthLocation);
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器起飞！\t\n", true);
                        }
                        if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.locked_rotor) {
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器堵转！\t\n", true);
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[14], notificationLevels[14]);
                        }
                        lastFlyType = droneStatusModel.flyState;
                    }
                    //当飞行模式变化时
                    if (droneStatusModel.flyMode != lastFlyMode ||
                            (lastFlyMode == DroneStatusModel.FlyModeType.Stabilize &&
                                    lastGPSMode != droneStatusModel.gpsMode) || lastGPSFine != droneStatusModel.gpsFine) {
                        //当无人机在增稳模式下 且 GPS状态变化时语音报警
                        if (droneStatusModel.gpsMode == 1 && droneStatusModel.gpsFine) {
                            if (droneStatusModel.flyState != DroneStatusModel.FlyStateType.UnlockedAndTakeOff) {
                                mDroneWarningSoundPool.play(gpsSearchSuccessfulSound, 1, 1, 1, 0, 1);
                                ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器搜星完成！\t\n", true);
                            }
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[19], notificationLevels[19]);
                            mControlBarIndoorModeWarning.setVisibility(View.INVISIBLE);
                        } else if (droneStatusModel.gpsFine) {
                            mDroneWarningSoundPool.play(indoorModeSound, 1, 1, 1, 0, 1);
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[2], notificationLevels[2]);
                            mControlBarIndoorModeWarning.setVisibility(View.VISIBLE);
                        } else {
                            if (mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff) {
                                ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器GPS受到干扰！\t\n", true);
                                // A loop value of 1 makes SoundPool repeat once, so the jamming
                                // prompt is heard twice.
                                mDroneWarningSoundPool.play(gpsIsJammedSound, 1, 1, 1, 1, 1);
                            } else {
                                ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器搜星中！\t\n", true);
                                mDroneWarningSoundPool.play(gpsInTheSearchSound, 1, 1, 1, 0, 1);
                            }
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[20], notificationLevels[20]);
                            mControlBarIndoorModeWarning.setVisibility(View.INVISIBLE);
                        }
                        lastGPSMode = droneStatusModel.gpsMode;
                        lastGPSFine = droneStatusModel.gpsFine;
                    }

                    // DFS and BlueLight only. reqCalibraCompass 0 hides both compass warnings. A
                    // non-zero request shows the jammed banner while airborne and the calibration
                    // dialog otherwise.
                    if (rxTxProtocol instanceof DFSGPSProtocol || rxTxProtocol instanceof BlueLightGPSProtocol) {
                        if (droneStatusModel.reqCalibraCompass == 0) {
                            if (mCalibrationDialogContainer.getVisibility() == View.VISIBLE) {
                                mCalibrationDialogContainer.setVisibility(View.INVISIBLE);
                            }
                            if (mControlBarCompassJammedWarning.getVisibility() == View.VISIBLE) {
                                mControlBarCompassJammedWarning.setVisibility(View.INVISIBLE);
                            }
                        } else if (droneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff) {
                            if (mControlBarCompassJammedWarning.getVisibility() != View.VISIBLE) {
                                mControlBarCompassJammedWarning.setVisibility(View.VISIBLE);
                            }
                        } else if (mCalibrationDialogContainer.getVisibility() != View.VISIBLE) {
                            mCalibrationDialogContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    // flyBackStatus 5 starts the landing prompt looping (loop -1), and any change
                    // to another value stops it. Nothing happens while the value stays the same.
                    if (lastFlyBackStatus != mDroneStatusModel.flyBackStatus) {
                        if (mDroneStatusModel.flyBackStatus == 5) {
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器降落！\t\n", true);
                            droneLandingStreamID = mDroneWarningSoundPool.play(droneLandingSound, 1, 1, 1, -1, 1);
                        } else {
                            mDroneWarningSoundPool.stop(droneLandingStreamID);
                        }
                        lastFlyBackStatus = mDroneStatusModel.flyBackStatus;
                    }

                    // Handles a fly-mode change once. For FlyBack it plays the landing loop when
                    // status is already 5, otherwise the flyback prompt, and shows the exit-mode
                    // button except on DFS. The sensor-init and temperature checks below also sit
                    // in this block, so they run only on updates where the mode changed.
                    if (droneStatusModel.flyMode != lastFlyMode) {
                        if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.FlyBack) {
                            ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器返航！\t\n", true);
                            if (droneStatusModel.flyBackStatus == 5) {
                                droneLandingStreamID = mDroneWarningSoundPool.play(droneLandingSound, 1, 1, 1, -1, 1);
                            } else {
                                mDroneWarningSoundPool.play(flybackSound, 1, 1, 1, 0, 1);
                            }
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[4], notificationLevels[4]);//状态栏通知：返航中
                            if (!(rxTxProtocol instanceof DFSGPSProtocol)) {
                                mControlBarExitCurrentFlightModeBtn.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // The exit button is hidden only when none of the follow, surround and
                            // waypoint toggles is still checked.
                            if (!mFlyModeFollowMe.isChecked() && !mFlyModeSurround.isChecked() && !mFlyModeWaypoint.isChecked()) {
                                mControlBarExitCurrentFlightModeBtn.setVisibility(View.INVISIBLE);
                            }
                            // Leaving FlyBack while airborne counts as a cancelled return and
                            // plays its prompt.
                            if (mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff && lastFlyMode == DroneStatusModel.FlyModeType.FlyBack) {
                                ((MyApplication) getApplication()).getFlyLogFileWritter().writeAsync("飞行器取消返航！\t\n", true);
                                mDroneWarningSoundPool.play(returnHasBeenCancelledSound, 1, 1, 1, 0, 1);
                            }//飞行器取消返航 返航事件取消
                        }
                        if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.RouteFlight) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[16], notificationLevels[16]);
                        }
                        if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.FollowMe) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[17], notificationLevels[17]);
                        }
                        if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.Surround) {
                            if (!isSpiralUp) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[18], notificationLevels[18]);
                            } else {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[21], notificationLevels[21]);
                            }
                        }
                        if (droneStatusModel.flyMode == DroneStatusModel.FlyModeType.SpiralUp) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[21], notificationLevels[21]);
                        }
                        //通知栏通知 IMU/气压计/指南针/GPS 初始化异常，只显示最后一项
                        int showTxt = -1;
                        if (droneStatusModel.insInitOk == 0) {
                            showTxt = 6;
                        }
                        if (droneStatusModel.baroInitOk == 0) {//气压计
                            showTxt = 7;
                        }
                        if (droneStatusModel.magInitOk == 0) {//指南针
                            showTxt = 8;
                        }
                        if (droneStatusModel.gpsInitOk == 0) {
                            showTxt = 9;
                        }
                        if (lastInitError != showTxt && showTxt > 0) {
                            mNotificationBar.setPermanentNotificationInformation(notificationTexts[showTxt], notificationLevels[showTxt]);
                            lastInitError = showTxt;
                        }
                        // The temperature notice is posted only when the warning changes to 1. Any
                        // change is remembered, including going back to 0.
                        if (droneStatusModel.temperatureWarning != lastTemperatureWarning) {
                            if (droneStatusModel.temperatureWarning == 1) {
                                mNotificationBar.setPermanentNotificationInformation(notificationTexts[12], notificationLevels[12]);
                            }
                            lastTemperatureWarning = droneStatusModel.temperatureWarning;
                        }
                        lastFlyMode = droneStatusModel.flyMode;//设置当前最后飞行模式
                    }
                }
            });
        }

        @Override
        public void droneTestInfoUpdate(DroneStatusModel droneStatusModel) {
            // The timestamp is taken whether or not the debug popup is open, so the log writer can
            // stamp test-info lines.
            updateDroneTestInfoTime = System.currentTimeMillis();
            if (droneStatusPopupWindows != null && droneStatusPopupWindows.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the popup can close between
                        // posting and running.
                        if (droneStatusPopupWindows != null && droneStatusPopupWindows.isShowing()) {
                            updateBlueLightDroneStatusPopupWindows(droneStatusModel);
                        }
                    }
                });
            }
        }

        // The drone asked for a photo. The show-record toggle is unchecked, which swaps the
        // take-picture button back into view. The photo is then downloaded from the device, the
        // BlueLight photo light is set and the shutter sound plays.
        @Override
        public void didRecvTakePhotoCmd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mControlBarShowRecordBtn.setChecked(false);
                    receivePhoto();
                    if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                        rxTxProtocol.setOpenDroneTakePhotoLight(true);
                    }
                    mEffectSoundPool.play(shutterSoundID, 1, 1, 0, 0, 1);
                }
            });
        }

        @Override
        public void didRecvRecordStartCmd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These setChecked calls come from code, so isPressed is false and the record
                    // branches of onCheckedChanged skip them. That is why toggleRecord is called
                    // directly. The show-record toggle has no such guard and swaps its buttons as
                    // usual.
                    mControlBarShowRecordBtn.setChecked(true);
                    controlBarRecordVideo.setChecked(true);
                    controlBarMvRecordVideo.setChecked(true);
                    toggleRecord(true);
                }
            });
        }

        @Override
        public void didRecvRecordStopCmd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same pattern as the start command: the unpressed setChecked calls only
                    // mirror state, and toggleRecord does the stop.
                    controlBarRecordVideo.setChecked(false);
                    controlBarMvRecordVideo.setChecked(false);
                    toggleRecord(false);
                }
            });
        }

        @Override
        public void recvCircleCommand() {
        }

        @Override
        public void recvWaypointCommand() {
        }

        @Override
        public void recvFollowmeCommand() {
        }
    };
    /**
     * Set by the receive wrapper in onCreate when an incoming buffer equals one of two fixed
     * seven-byte frames. While it is true, the switch-camera click refuses to leave the main
     * camera.
     */
    private boolean isOpticalClose = false;

    private Disposable saveFlyRecordTask;
    /**
     * One mutable bean shared between writers and readers. The status handler writes it on the UI
     * thread, and the 5-second saver reads it on RxJava's computation scheduler, the default for
     * Observable.interval.
     */
    private final FlyRecordBean currentFlyRecordBeanSample = new FlyRecordBean();

    private Disposable writeFlyLogTask;
    /**
     * Previous gpsMode and gpsFine for the GPS change block. A reconnect does not reset them; it
     * resets lastFlyMode instead.
     */
    private volatile int lastGPSMode;
    private volatile boolean lastGPSFine = false;
    private Disposable sendMyLocationTask;

    /**
     * Guards against starting a second recording while one runs. Stopping clears it whatever its
     * previous value.
     */
    private volatile boolean isRecording;
    /**
     * Latest raw altitude from status. While it is 0.0, the follow-me and DFS surround ticks send
     * nothing, and waypoint sending keeps the stored altitudes.
     */
    private double droneAltitude;
    private Location phoneGPSLocation;
    /**
     * Handle for the MAC query started in onResume, cancelled in onPause.
     */
    private Cancelable getMacTask;
    /**
     * Registered for CONNECTIVITY_CHANGE in onResume and unregistered in onPause. Each change
     * clears lastFlyMode, so the next status update re-runs the mode and GPS change blocks as if
     * the mode were new. It then shows notification text 1 if the device is still connected, text
     * 0 otherwise.
     */
    private final BroadcastReceiver networkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mNotificationBar != null) {
                if (DevicesUtil.isDevicesStillConnected(getApplicationContext()) && DevicesUtil.getCurrentConnectDevices() != null) {
                    lastFlyMode = null;//当重新连接后，使飞行模式变量为空
                    mNotificationBar.setPermanentNotificationInformation(notificationTexts[1], notificationLevels[1]);
                } else {
                    lastFlyMode = null;
                    mNotificationBar.setPermanentNotificationInformation(notificationTexts[0], notificationLevels[0]);
                }
            }
        }
    };
    /**
     * Surround radius sent with every DFS surround tick. It defaults to 5, and spiral-up sets it
     * to the current home distance, then restores 5.
     */
    private int dfsSurroundModeCircleR = 5;
    /**
     * Surround speed for DFS ticks. Spiral-up raises it to 2 and restores 1 afterwards.
     */
    private int dfsSurroundModespeed = 1;
    private ControlListener controlListener;
    private FlightCommandConfirmationPopupWindows confirmationPopupWindows;
    /**
     * Null at start and after each connectivity change, which makes the next update treat any mode
     * as a change.
     */
    private DroneStatusModel.FlyModeType lastFlyMode;
    private SettingPopupWindows settingPopupWindows;
    /**
     * Parallel arrays loaded from resources in onCreate. The same fixed index selects a text and
     * its icon level, for example 10 and 11 for the two low-battery levels.
     */
    private String[] notificationTexts;
    private int[] notificationLevels;
    /**
     * Battery warning level last acted on; the handler compares each update against it.
     */
    private int lowPowerWarningFlag;
    /**
     * Null until the first update passes the sound-loading gate. The log writer and
     * toSpiralUpModeDFS do nothing while it is null.
     */
    private DroneStatusModel mDroneStatusModel = null;
    private long updateDroneStatusTime;
    private long updateDroneTestInfoTime;
    private DroneStatusPopupWindows droneStatusPopupWindows;

    /**
     * True for the MR100 device family used with the BlueLight protocol. This pair also turns on
     * the display scaling, the testInfo heading, the alternate calibration clips and the early
     * close of the calibration tutorial.
     */
    private boolean isLSX38Drone() {
        return this.devices instanceof MR100Devices && this.rxTxProtocol instanceof BlueLightGPSProtocol;
    }

    /**
     * Fills the debug popup from testInfo. For HY it first copies the main model fields into
     * testInfo, changing the model in place, and shows magnetic interference. DFS and HY take roll
     * and pitch from the model, others from testInfo. The init line lists each missing sensor or a
     * single placeholder when all are present.
     */
    private void updateBlueLightDroneStatusPopupWindows(DroneStatusModel m) {
        if (this.rxTxProtocol instanceof HYBlueLightGPSProtocol) {
            m.testInfo.gpsNum = m.satelliteNum;
            m.testInfo.GpsQuality = (float) m.accuracy;
            m.testInfo.AirplaneLon = m.droneLng;
            m.testInfo.AirplaneLat = m.droneLat;
            m.testInfo.batVal = (float) m.batteryVoltage;
            m.testInfo.baro_alt = (float) m.altitude;
            m.testInfo.roll = (int) m.rollAngle;
            m.testInfo.pitch = (int) m.pitchAngle;
            m.testInfo.yaw = (int) m.yawAngle;
            m.testInfo.GpsFine = m.gpsFine ? 1 : 0;
            m.testInfo.InsInitOk = m.insInitOk;
            m.testInfo.BaroInitOk = m.baroInitOk;
            m.testInfo.FlowInitOk = m.flowInitOk;
            m.testInfo.GpsInitOk = m.gpsInitOk;
            m.testInfo.MagInitOk = m.magInitOk;
            // %.0f rounds the interference value to a whole number for display.
            droneStatusPopupWindows.getmMagInterference().setText(String.format("地磁干扰量:%.0f", m.magInterference));
        }
        DroneStatusModel.TestInfo testInfo = m.testInfo;
        if (this.devices instanceof FHDevices) {
            droneStatusPopupWindows.getmFirmwareDate().setVisibility(View.VISIBLE);
            droneStatusPopupWindows.getmFirmwareDate().setText("固件日期:" + ((FHDevices) this.devices).firmwareFlag);
        }
        droneStatusPopupWindows.getmGyroX().setText("x:" + testInfo.gyro_x);
        droneStatusPopupWindows.getmGyroY().setText("y:" + testInfo.gyro_y);
        droneStatusPopupWindows.getmGyroZ().setText("z:" + testInfo.gyro_z);
        droneStatusPopupWindows.getmLevelX().setText("x:" + testInfo.acc_x);
        droneStatusPopupWindows.getmLevelY().setText("y:" + testInfo.acc_y);
        droneStatusPopupWindows.getmLevelZ().setText("z:" + testInfo.acc_z);
        droneStatusPopupWindows.getmCompassX().setText("x:" + testInfo.mag_x);
        droneStatusPopupWindows.getmCompassY().setText("y:" + testInfo.mag_y);
        droneStatusPopupWindows.getmCompassZ().setText("z:" + testInfo.mag_z);
        // String.format uses the default locale, so decimal separators follow the phone's language
        // settings.
        droneStatusPopupWindows.getmSatelliteNum().setText(String.format("卫星:%d/s", testInfo.gpsNum));
        droneStatusPopupWindows.getmAccuracy().setText(String.format("精度:%.2f m", testInfo.GpsQuality));
        String gpsFine = testInfo.GpsFine == 1 ? "(fine)" : "(noFine)";
        droneStatusPopupWindows.getmPosition().setText(String.format("定位:%f\n  %f %s", testInfo.AirplaneLat, testInfo.AirplaneLon, gpsFine));
        droneStatusPopupWindows.getmBatteryVoltage().setText(String.format("电池电压:%.2f V", testInfo.batVal));
        droneStatusPopupWindows.getmBattery01().setText(String.format("电量1:%d", testInfo.current1));
        droneStatusPopupWindows.getmBattery02().setText(String.format("电量2:%d", testInfo.current2));
        if (rxTxProtocol instanceof DFSGPSProtocol || rxTxProtocol instanceof HYBlueLightGPSProtocol) {
            droneStatusPopupWindows.getmRoll().setText("横滚角:" + m.rollAngle);
            droneStatusPopupWindows.getmPitch().setText("俯仰角:" + m.pitchAngle);
            droneStatusPopupWindows.getmDistance().setText(String.format("距离:%.1fm", m.homeDistance));
        } else {
            droneStatusPopupWindows.getmRoll().setText("横滚角:" + testInfo.roll);
            droneStatusPopupWindows.getmPitch().setText("俯仰角:" + testInfo.pitch);
            droneStatusPopupWindows.getmDistance().setText(String.format("距离:%.1fm", m.homeDistance));
        }
        droneStatusPopupWindows.getmYaw().setText("偏航角:" + testInfo.yaw);
        droneStatusPopupWindows.getmTemperature().setText("温度:" + testInfo.temperature);
        droneStatusPopupWindows.getmBarometer().setText("气压计:" + testInfo.baro_alt);
        StringBuilder initExceptionBuilder = new StringBuilder();
        if (testInfo.InsInitOk == 0) {
            initExceptionBuilder.append("无陀螺仪;");
        }
        if (testInfo.BaroInitOk == 0) {
            initExceptionBuilder.append("无气压计;");
        }
        if (testInfo.MagInitOk == 0) {
            initExceptionBuilder.append("无罗盘;");
        }
        if (testInfo.GpsInitOk == 0) {
            initExceptionBuilder.append("无GPS;");
        }
        if (testInfo.FlowInitOk == 0) {
            initExceptionBuilder.append("无光流;");
        }
        // An empty builder means every init flag was non-zero, and the placeholder is shown in
        // place of a list.
        if (initExceptionBuilder.toString().length() == 0) {
            initExceptionBuilder.append("无");
        }
        droneStatusPopupWindows.getmInitException().setText(initExceptionBuilder);
    }

    /**
     * Order matters here. The FHDevices static flags are set before anything else, and the window
     * feature and flags before setContentView. The views, sound pools and listeners are created
     * before the early return for a missing device, so later lifecycle methods can use them even
     * then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FHDevices.OPEN_LOG = true;
        FHDevices.LOGIN_TWICE = true;
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android throws if it is called
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置全屏，保持屏幕常亮
        hideVirtualButtons();
        setContentView(R.layout.activity_control);
        initView();
        initAnimation();
        notificationTexts = getResources().getStringArray(R.array.notification);
        notificationLevels = getResources().getIntArray(R.array.notification_drawable_level);
        //init rocker control panel
        rockerControlPanel.setSliderVisibility(ControlPanel.INVISIBLE);
        rockerControlPanel.setRocketMovable(true);

        // The delegate keeps the frequently updated telemetry texts from generating accessibility
        // events.
        mDistanceText.setAccessibilityDelegate(delegate);
        mAltitudeText.setAccessibilityDelegate(delegate);
        mHorizontalSpeedText.setAccessibilityDelegate(delegate);
        mVerticalSpeedText.setAccessibilityDelegate(delegate);
        mControlBarGpsText.setAccessibilityDelegate(delegate);
        mControlBarElectricQuantityText.setAccessibilityDelegate(delegate);

        // The right-hand layout and tilt control are read from saved settings once here. Later
        // changes come through the settings popup callbacks.
        if (Constants.getIsRightHandMode(this)) {       //初始化控制模式
            rockerControlPanel.setRightHandMode(true);
        }
        if (Constants.getIsGravitySensorControlMode(this)) {
            rockerControlPanel.turnOnTheAccelerometerController(true, null);
        }
        initFilterPopupWindows();
        initParticleSystemPopupWindows();

        // The seekbar value v maps to magnification v / 10 + 1: 1 gives 1.1 and 10 gives 2.0.
        // Changes are ignored in portrait mode.
        mMagnifySeekbar.setProgress(1);
        mMagnifySeekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                if (!isPortrait) {//横屏模式才能放大
                    ijkVideoView.setMagnification(leftValue / 10.0f + 1.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        mBigMap.setOnWayPointMarkerClickListener(new BaseMapViewHolder.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Location location, final int wayPointIndex) {
                // One settings popup is reused for all markers. The old callback is cleared before
                // the shown value is set, and then a new callback bound to this marker's Location
                // is installed.
                if (waypointSettingsPopupWindows == null) {
                    waypointSettingsPopupWindows = new WaypointSettingsPopupWindows(ControlActivity.this);
                }
                waypointSettingsPopupWindows.setWaypointAltitudeId(getString(R.string.waypoint) + (wayPointIndex + 1));
                waypointSettingsPopupWindows.setWaypointSettingCallback(null);
                // A stored altitude is shown 5 lower: a marker at 25 shows 20. A marker with
                // altitude 0 shows 0. The callback stores the picked value on the Location as is.
                if (location.getAltitude() != 0.0) {
                    waypointSettingsPopupWindows.setWaypointAltitudeValue((int) (location.getAltitude() - 5));
                } else {
                    waypointSettingsPopupWindows.setWaypointAltitudeValue(0);
                }
                waypointSettingsPopupWindows.setWaypointSettingCallback(new WaypointSettingsPopupWindows.SettingCalback() {
                    @Override
                    public void onAltitude(int altitude) {//航点高度
                        location.setAltitude(altitude);
                    }
                });
                if (!waypointSettingsPopupWindows.isShowing()) {
                    waypointSettingsPopupWindows.showAtLocation(mBigMap, Gravity.BOTTOM, dip2px(100), 0);
                }
                // Returning false leaves the marker click unconsumed for the map's own handling.
                return false;
            }
        });

        // Created before the device check, so onDestroy can release it even when onCreate returns
        // early.
        mEffectSoundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);

        shutterSoundID = mEffectSoundPool.load(this, R.raw.shutter, 0);
        ((MyApplication) getApplication()).getFlyLogFileWritter().write("-----------------------app 启动-----------------------：\t\n", true);
        String msg = "------" + Build.BRAND + ":" + Build.MODEL + ":Android" + Build.VERSION.RELEASE
                + ",APP:" + getPackageName() + ",APPVer:" + getVersionName(this) + "\t\n";
        ((MyApplication) getApplication()).getFlyLogFileWritter().write(msg, true);
        //语音提示
        mDroneWarningSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Counts completions for the gate in the status handler. It only works because every sound
        // is loaded into this same pool.
        mDroneWarningSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mDroneWarningSoundLoadCompletedCounts++;
            }
        });
        // Read once at creation; a locale change while the screen is open is not picked up.
        isChinese = (Locale.getDefault().getLanguage().contains("zh"));
        devices = DevicesUtil.getCurrentConnectDevices();
        // Without a device, setup ends here. rxTxProtocol stays null, no warning sounds load (so
        // status never passes the gate), and later methods check devices or rxTxProtocol before
        // using them.
        if (devices == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        // The warning tips appear 2 seconds after start and are hidden at 7 seconds.
        ijkVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFirstTimeOpenWarningTips.setVisibility(View.VISIBLE);
            }
        }, 2000);
        ijkVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFirstTimeOpenWarningTips.setVisibility(View.INVISIBLE);
            }
        }, 7000);
        // Eleven samples are loaded here; the load counter must reach 11 before status is
        // processed.
        lowPowerSound = mDroneWarningSoundPool.load(this, R.raw.low_power, 1);
        gpsIsJammedSound = mDroneWarningSoundPool.load(this, R.raw.the_gps_is_jammed, 1);
        flybackSound = mDroneWarningSoundPool.load(this, R.raw.flyback, 1);
        indoorModeSound = mDroneWarningSoundPool.load(this, R.raw.indoor_mode, 1);
        gpsSearchSuccessfulSound = mDroneWarningSoundPool.load(this, R.raw.gps_search_successful, 1);
        gpsInTheSearchSound = mDroneWarningSoundPool.load(this, R.raw.gps_in_the_search, 1);
        droneLandingSound = mDroneWarningSoundPool.load(this, R.raw.drone_landing, 1);
        returnHasBeenCancelledSound = mDroneWarningSoundPool.load(this, R.raw.return_has_been_cancelled, 1);
        calibCompassAccordingInstructionsSound = mDroneWarningSoundPool.load(this, R.raw.calibrate_compass_according_instructions, 1);
        xAxisCalibrationCompletedSound = mDroneWarningSoundPool.load(this, R.raw.x_axis_calibration_completed, 1);
        yAxisCalibrationCompletedSound = mDroneWarningSoundPool.load(this, R.raw.y_axis_calibration_completed, 1);
        // The protocol gets a communicator that forwards send, connect and disconnect calls to the
        // device's own RxTx communicator. Receiving is wrapped so each incoming buffer is checked
        // for the optical frames before being passed on unchanged.
        rxTxProtocol = RxTxProtocolFactory.createByName(Constants.getRxTxProtocolName(this), new RxTxCommunicator(devices) {

            @Override
            public int send(byte[] data) {
                return devices.getRxTxCommunicator().send(data);
            }

            @Override
            public void disconnect() {
                devices.getRxTxCommunicator().disconnect();
            }

            @Override
            public boolean isConnected() {
                return devices.getRxTxCommunicator().isConnected();
            }

            @Override
            public int connectInternal() {
                return devices.getRxTxCommunicator().connectInternal();
            }

            @Override
            public int disconnectInternal() {
                return devices.getRxTxCommunicator().disconnectInternal();
            }

            @Override
            public void setOnReceiveCallback(OnReceiveCallback onReceiveCallback) {
                super.setOnReceiveCallback(onReceiveCallback);
                devices.getRxTxCommunicator().setOnReceiveCallback(new OnReceiveCallback() {
                    // Two fixed frames compared by Arrays.equals. Only a buffer that is exactly
                    // one of them, with no extra bytes, changes isOpticalClose.
                    final byte[] opticalOpenCMD = new byte[]{(byte) 0xCC, (byte) 0x5A, 1, (byte) 0x50, 2, 0, 0x53};
                    final byte[] opticalCloseCMD = new byte[]{(byte) 0xCC, (byte) 0x5A, 1, (byte) 0x50, 2, 1, 0x52};

                    @Override
                    public void onReceive(byte[] buffer) {
                        if (Arrays.equals(buffer, opticalOpenCMD)) {
                            isOpticalClose = false;
                        } else if (Arrays.equals(buffer, opticalCloseCMD)) {
                            isOpticalClose = true;
                        }
                        // Every buffer, matched or not, still reaches the protocol's own callback.
                        onReceiveCallback.onReceive(buffer);
                    }
                });
            }

            @Override
            public int interruptSend() {
                // Returns 0 without calling the device communicator.
                return 0;
            }
        });
        // BlueLight setup: obstacle avoidance on, record mode 1, and reported distance multiplied
        // by 10 (3.2 becomes 32). MR100 devices also get altitude multiplied by 10. The display
        // stretching in the status handler then works on these values.
        if (rxTxProtocol instanceof BlueLightGPSProtocol) {
            rxTxProtocol.setAvoidance(true);
            ((BlueLightGPSProtocol) rxTxProtocol).setRecordMode(1);
            ((BlueLightGPSProtocol) rxTxProtocol).setDistanceInterpolation(new RxTxProtocol.Interpolation() {
                @Override
                public double onValue(double distance) {
                    return distance * 10;
                }
            });
            if (devices instanceof MR100Devices) {
                ((BlueLightGPSProtocol) rxTxProtocol).setAltitudeInterpolation(new RxTxProtocol.Interpolation() {
                    @Override
                    public double onValue(double altitude) {
                        return altitude * 10;
                    }
                });
            }
        }
        // The saved high-resolution preview setting picks default quality 1, otherwise 2.
        devices.getVideoCommunicator().setVideoDefaultQuality(Constants.getIsHighResolutionPreview(this) ? 1 : 2);
        ijkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The video view becomes fully opaque and the placeholder background is hidden
                // only once playback is prepared.
                ijkVideoView.setAlpha(1);
                mControlBackground.setVisibility(View.INVISIBLE);
            }
        });

        controlListener = new ControlListener() {
            // Only yaw, throttle, roll and pitch are forwarded. The integer, slider and tilt
            // parameters are ignored.
            @Override
            public void onRockerAction(float yaw, float accelerator, int yaw1, int aileron, float roll, float pitch, int slideLeft, int slideMiddle, int slideRight, int deviceTiltValue) {
                rxTxProtocol.setYaw(yaw);
                rxTxProtocol.setAccelerator(accelerator);
                rxTxProtocol.setRoll(roll);
                rxTxProtocol.setPitch(pitch);
            }

            @Override
            public void onReplayTrackAction(float x, float[] slidePoints, int avgX, int avgY, int slidePointsSize, int lastSlidePointsIndex) {
                // Scales the slide vector (x, y) to a length of 75 while keeping its direction.
                // For x = 3, y = 4: roll = 75 * 3 / 5 = 45 and pitch = 60. Roll follows the sign
                // of x. Pitch is negated when y >= 0, giving roll 45 and pitch -60. A straight
                // vertical slide (x = 0) gives roll 0 and pitch 75.
                float maxDistanceFromCenter_P = 75;
                float roll = (float) Math.sqrt(Math.pow(maxDistanceFromCenter_P, 2) /
                        (Math.pow(slidePoints[1], 2) / Math.pow(slidePoints[0], 2) + 1));
                float pitch = slidePoints[0] == 0 ? maxDistanceFromCenter_P : Math.abs(slidePoints[1] * roll / slidePoints[0]);
                float finalRoll = roll * (slidePoints[0] < 0 ? -1 : 1);
                float finalPitch = pitch * (slidePoints[1] < 0 ? 1 : -1);
                rxTxProtocol.setRoll(finalRoll);
                rxTxProtocol.setPitch(finalPitch);
            }

            @Override
            public void onReplayTrackActionCancel() {
                // Ending a replay track centres roll and pitch at 0.
                rxTxProtocol.setRoll(0);
                rxTxProtocol.setPitch(0);
            }
        };
        rockerControlPanel.setControlListener(controlListener);

        // The compass calibration dialog starts hidden; the status handler shows it for DFS and
        // BlueLight when calibration is requested.
        mCalibrationDialogContainer.setVisibility(View.INVISIBLE);

        // Only DFS shows the remote-control signal icon and text.
        if (rxTxProtocol instanceof DFSGPSProtocol) {
            mControlBarRemoteSignal.setVisibility(View.VISIBLE);
            mControlBarRemoteSignalText.setVisibility(View.VISIBLE);
        }
        // The device link is set to 19200 baud for BlueLight and 115200 for every other protocol.
        if (rxTxProtocol instanceof BlueLightGPSProtocol) {
            devices.updateParams("fh://baudRate=19200");
        } else {
            devices.updateParams("fh://baudRate=115200");
        }
        //保存当前SSID设备名称
        if (devices != null) {
            // The current SSID is remembered for this device. finish clears it back to an empty
            // string.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Constants.setDevicesSSID(getApplicationContext(), wifiInfo.getSSID());
        }
        // MR100 devices get the third row of the tools bar.
        if(this.devices instanceof MR100Devices) {
            mControlToolsBarIconLine3.setVisibility(View.VISIBLE);
            mControlToolsBarTextLine3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
     * digits, with a leading 0 added when needed: {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    private ScaleAnimation scaleToCornerAnimation;
    private ScaleAnimation scaleToFullScreenAnimation;
    private AlphaAnimation mapShowAnimation;
    private AlphaAnimation mapHideAnimation;

    /**
     * Map fades take 2000 ms in and 200 ms out, and fillAfter keeps the final alpha. The scale
     * animations pivot at the parent's bottom-left and move between full screen and a 135 x 100 dp
     * corner. Example: a 1080-pixel-wide screen at density 2 gives an x scale of 270 / 1080 =
     * 0.25.
     */
    private void initAnimation() {
        mapShowAnimation = new AlphaAnimation(0, 1);
        mapShowAnimation.setDuration(2000);//设置动画显示
        mapShowAnimation.setFillAfter(true);//设置保持动画最后的状态

        mapHideAnimation = new AlphaAnimation(1, 0);
        mapHideAnimation.setDuration(200);
        mapHideAnimation.setFillAfter(true);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        scaleToFullScreenAnimation = new ScaleAnimation(dip2px(135) * 1f / screenWidth,
                1f, dip2px(100) * 1f / screenHeight, 1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        scaleToFullScreenAnimation.setDuration(500);// 动画的执行时间
        scaleToFullScreenAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        scaleToFullScreenAnimation.setFillAfter(true);//设置保持动画最后的状态

        scaleToCornerAnimation = new ScaleAnimation(1f, dip2px(135) * 1f / screenWidth,
                1f, dip2px(100) * 1f / screenHeight,
                Animation.RELATIVE_TO_PARENT, 0F, Animation.RELATIVE_TO_PARENT, 1f);
        scaleToCornerAnimation.setDuration(500);// 动画的执行时间
        scaleToCornerAnimation.setInterpolator(new AnticipateOvershootInterpolator());
        scaleToCornerAnimation.setFillAfter(true);
    }

    /**
     * Tapping the selected effect again clears it and resets lastPosition to -1. Tapping another
     * effect replaces it. The position memory lives in this listener instance.
     */
    private void initParticleSystemPopupWindows() {
        particleEffectsChoosePopupWindows = ParticleEffectsChoosePopupWindows.getDefaultParticleEffectsPopupWindows(this);
        particleEffectsChoosePopupWindows.setOnItemClickListener(new ParticleEffectsListAdapter.OnItemClickListener() {
            int lastPosition = -1;

            @Override
            public void onItemClick(View v, List<ParticleEffectsBean> particleEffectsList, int position) {
                if (position == lastPosition) {
                    lastPosition = -1;
                    ijkVideoView.setNoneParticleSystem();
                    return;
                }
                lastPosition = position;
                ijkVideoView.setParticleSystem(ControlActivity.this, particleEffectsList.get(position).getPlistFile(), particleEffectsList.get(position).getTextureResourceID());
            }
        });
    }

    private void initFilterPopupWindows() {
        // Each chosen filter replaces the current one on the video view.
        filterChoosePopupWindows = MyFilterChoosePopupWindows.getDefaultFilterPopupWindows(this);
        filterChoosePopupWindows.setOnItemClickListener(new FilterListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, GPUImageFilter filter, int position) {
                ijkVideoView.setGPUFilter(filter);
            }
        });
    }

    /**
     * Registers the network receiver, which onPause unregisters. With a device it connects the
     * command channel with unlimited reconnects, starts video after 300 ms, attaches the status
     * callback, connects the RxTx channel, starts periodic protocol sending and starts the MR100
     * record resend timer. The log timer starts even without a device; the flight-record saver
     * starts only with one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideVirtualButtons();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeListener, filter);
        //音乐动画
        Animation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(3000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        controlBarMusicList.clearAnimation();
        controlBarMusicList.startAnimation(animation);

        if (devices != null) {
            // A reconnect count of -1 means unlimited, as for the video channel below;
            // auto-reconnect uses an interval argument of 3.
            devices.getCMDCommunicator().setShouldReconnectTimes(-1);
            devices.getCMDCommunicator().setAutoReconnect(true, 3);
            devices.getCMDCommunicator().connect();
            getMacTask = devices.getCMDCommunicator().getDevicesMACString(true, 100, null);

            // The render mode is reset to 0 on every resume, before the video communicator is
            // attached again.
            ijkVideoView.setRender(0);
            devices.getVideoCommunicator().setShouldReconnectTimes(-1);//无限次重连视频通道
            devices.getVideoCommunicator().setReadFrameTimeOut(3000);//设置3000读取视频帧超时
            // The video communicator is attached and playback started 300 ms later, after the
            // reconnect settings above.
            ijkVideoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ijkVideoView.setVideoCommunicator(devices.getVideoCommunicator());
                    ijkVideoView.start();
                }
            }, 300);

            rxTxProtocol.setDroneMsgCallback(droneMsgCallback);
            mNotificationBar.setPermanentNotificationInformation(notificationTexts[1], notificationLevels[1]);

            // FH links reconnect when nothing is received. MR100 UDP links get a receive timeout
            // of 5 and a fixed two-byte init sequence.
            if (devices.getRxTxCommunicator() instanceof FHRxTxCommunicator) {
                ((FHRxTxCommunicator) devices.getRxTxCommunicator()).setReconnectIfNoReceive(true);
            }

            if (devices.getRxTxCommunicator() instanceof MR100RxTxCommunicatorByUDP) {
                ((MR100RxTxCommunicatorByUDP) devices.getRxTxCommunicator()).setReceivedTimeout(true, 5);
                ((MR100RxTxCommunicatorByUDP) devices.getRxTxCommunicator()).setInitByte(new byte[]{'h', 'h'});
            }

            devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
            devices.getRxTxCommunicator().setAutoReconnect(true, 3);
            devices.getRxTxCommunicator().connect();
            // After connecting, the protocol sends its control state on its own, with a period
            // argument of 300.
            rxTxProtocol.startAutomaticTimingSend(300);

            // Cleared so follow-me and surround wait for a fresh altitude from the reconnected
            // drone.
            droneAltitude = 0;
            //录像中每秒向MR100设备重发开始录像指令
            sendRecordCMDTask = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // MR100 only. While the record toggle is checked, the start-record
                            // command is resent every second, but not within 2000 ms of the last
                            // reboot command. Example: a reboot sent at 10.0 s blocks the resends
                            // at 10.5 s and 11.5 s, and the one at 12.5 s goes out.
                            if (devices instanceof MR100Devices) {
                                if (controlBarRecordVideo.isChecked()) {
                                    //距上次发送重启指令超过2秒才发送
                                    if (System.currentTimeMillis() - ((MR100VideoCommunicator) devices.getVideoCommunicator()).getLastSendRebootCmdTime() > 2000) {
                                        devices.getCMDCommunicator().remoteStartRecord(false, 1,null);
                                    }
                                }
                            }
                        }
                    });
        }
        // Any half-shown downloaded photo from before the pause is hidden.
        receiveImgContainer.setVisibility(View.INVISIBLE);

        startWriteFlyLogTask();
        if (devices == null) {
            return;
        }
        startAutoSaveFlyRecord();
    }

    @Override
    protected void onPause() {
        // Pausing leaves portrait mode and stops video and sounds. With a device it disconnects
        // the command channel and stops recording: the toggles are reset from code, so
        // toggleRecord(false) has to be called directly. The RxTx channel and protocol sending
        // keep running until finish.
        super.onPause();
        controlBarPortraitVideo.setChecked(false);
        unregisterReceiver(networkChangeListener);
        mDroneWarningSoundPool.autoPause();
        ijkVideoView.stopPlayback();
        if (devices != null) {
            devices.getCMDCommunicator().disconnect();
            controlBarMvRecordVideo.setChecked(false);
            controlBarRecordVideo.setChecked(false);
            toggleRecord(false);
        }
        if (getMacTask != null) {
            getMacTask.cancel();
        }
        if (sendRecordCMDTask != null) {
            sendRecordCMDTask.dispose();
        }
        stopWriteFlyLogTask();
        stopAutoSaveFlyRecord();
    }

    /**
     * Every 5 seconds a new bean is filled from the shared sample with a timestamp and saved.
     * Example: with altitude 82 and distance 143, each save holds 82 and 143 until the next status
     * update. A previous task is disposed first so resumes do not double the saves.
     */
    private void startAutoSaveFlyRecord() {
        final LiteOrm liteOrm = ((MyApplication) getApplication()).getLiteOrm();
        if (saveFlyRecordTask != null) {
            saveFlyRecordTask.dispose();
        }
        saveFlyRecordTask = Observable.interval(5, TimeUnit.SECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (devices == null) {
                            return;
                        }
                        Date date = new Date();
                        // A new formatter is built on each tick, so nothing is shared across
                        // threads.
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String nowDate = dateFormat.format(date);
                        FlyRecordBean bean = new FlyRecordBean();
                        bean.setFly_data(nowDate);
                        bean.setFly_distance(currentFlyRecordBeanSample.getFly_distance());
                        bean.setFly_altitude(currentFlyRecordBeanSample.getFly_altitude());
                        bean.setFly_horizontal_speed(currentFlyRecordBeanSample.getFly_horizontal_speed());
                        bean.setFly_vertical_speed(currentFlyRecordBeanSample.getFly_vertical_speed());
                        bean.setFly_latitude(currentFlyRecordBeanSample.getFly_latitude());
                        bean.setFly_longitude(currentFlyRecordBeanSample.getFly_longitude());
                        liteOrm.save(bean);
                    }
                });
    }

    private void stopAutoSaveFlyRecord() {
        if (saveFlyRecordTask != null) {
            saveFlyRecordTask.dispose();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (devices != null) {
            // The network dialog check runs only when a device was found in onCreate.
            NetworkUtils.checkIfNeedShowDialog(this);
        }
        // The calibration tutorial in the status handler can only open once this is true.
        isAttach = true;
    }

    @Override
    public void onDetachedFromWindow() {
        this.isAttach = false;
        super.onDetachedFromWindow();
    }

    /**
     * Every 2 seconds, once any status has been accepted, one log block is written: a DFS layout
     * for the DFS protocol, the general layout for all others. The formatter is created lazily and
     * reused by this subscriber only. Any earlier task is disposed first.
     */
    private void startWriteFlyLogTask() {
        if (writeFlyLogTask != null) {
            writeFlyLogTask.dispose();
        }
        final MyApplication myApplication = (MyApplication) getApplication();
        writeFlyLogTask = Observable.interval(2, TimeUnit.SECONDS)
                .subscribe(new Consumer<Long>() {
                    SimpleDateFormat simpleDateFormat;
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (simpleDateFormat == null) {
                            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        }
                        if (mDroneStatusModel != null) {
                            if (rxTxProtocol instanceof DFSGPSProtocol) {
                                writeDFSFlyLogMsg();
                            } else {
                                writeFlyLogMsg();
                            }
                        }
                    }
                    // Writes a header stamped with the last status time, the drone position, GPS
                    // heading and user-control flag, then one formatted block of GPS, distance,
                    // speed, voltage, mode, state, angles, sensors and remote RSSI.
                    private void writeDFSFlyLogMsg() {
                        DroneStatusModel.TestInfo testInfo = mDroneStatusModel.testInfo;
                        String dateText = simpleDateFormat.format(new Date(updateDroneStatusTime));
                        String msg = "----------------android--------------时间：  "+dateText+"  协议：DFS"+"\t\n";
                        myApplication.getFlyLogFileWritter().write(msg, false);
                        String position = "飞机坐标：[" + testInfo.AirplaneLat + "," + testInfo.AirplaneLon + "]，GPS航向：" +
                                mDroneStatusModel.gpsHead + "，用户控制中：" + mDroneStatusModel.isUserCtr + ",\t\n";
                        myApplication.getFlyLogFileWritter().write(position, false);
                        String sensorTxt = "陀螺仪 [x=" + testInfo.gyro_x + ", y=" + testInfo.gyro_y + ", z=" + testInfo.gyro_z + "]," +
                                "\t\n水平仪 [x=" + testInfo.acc_x + ", y=" + testInfo.acc_y + ", z=" + testInfo.acc_z + "]," +
                                "\t\n罗盘信息 [x=" + testInfo.mag_x + ", y=" + testInfo.mag_y + ", z=" + testInfo.mag_z + "]\t\n";
                        // The mode label is whatever text the notification bar currently shows,
                        // not a value from the model.
                        String flyMode = mNotificationBar.getShowingText();
                        String flyState;
                        // Fly states other than the four named ones are logged under a catch-all
                        // label.
                        if (mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.Locked) {
                            flyState = "已上锁";
                        } else if (mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff) {
                            flyState = "已解锁已起飞";
                        } else if (mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedNotTakeOff) {
                            flyState = "已解锁未起飞";
                        } else if (mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.locked_rotor) {
                            flyState = "堵转";
                        } else {
                            flyState = "其他";
                        }
                        String gpsData = String.format("GPS卫星数量===》:%d,是否定位:%d" +
                                        "，\t\n飞机距离[水平距离:%.2fm,垂直距离:%.2fm]," +
                                        "\t\n飞机速度[水平速度:%.2fm,垂直速度:%.2fm]," +
                                        "\t\n飞机电量:%.2fV,当前模式=%s，当前状态=%s，\t\n" +
                                        "俯仰角=%.0f,横滚角=%.0f,偏航角=%.0f，\t\n%srxRssi=%d\t\n",
                                testInfo.gpsNum, testInfo.GpsFine, mDroneStatusModel.homeDistance,
                                mDroneStatusModel.altitude, mDroneStatusModel.speedH,
                                mDroneStatusModel.speedV,
                                testInfo.batVal,
                                flyMode, flyState,
                                mDroneStatusModel.pitchAngle, mDroneStatusModel.rollAngle, mDroneStatusModel.yawAngle,
                                sensorTxt, (int) mDroneStatusModel.remoteRssi);
                        myApplication.getFlyLogFileWritter().write(gpsData, false);
                    }

                    // Writes the phone position ("0.0" values until a non-zero latitude is known),
                    // the drone position, a test-info line stamped with the test-info time, and a
                    // status line stamped with the status time.
                    private void writeFlyLogMsg() {
                        String lat = "0.0";
                        String lng = "0.0";
                        if (phoneGPSLocation != null && phoneGPSLocation.getLatitude() != 0.0) {
                            lat = String.valueOf(phoneGPSLocation.getLatitude());
                            lng = String.valueOf(phoneGPSLocation.getLongitude());
                        }
                        String msg = "手机定位：[lat：" + lat + ",lng:" + lng + "]" + "\t\n";
                        myApplication.getFlyLogFileWritter().write(msg, true);
                        msg = "飞机定位：[lat：" + mDroneStatusModel.droneLat + ",lng:" + mDroneStatusModel.droneLng + "]" + "\t\n";
                        myApplication.getFlyLogFileWritter().write(msg, true);
                        double distance = mDroneStatusModel.homeDistance;
                        DroneStatusModel.TestInfo testInfo = mDroneStatusModel.testInfo;
                        String tmpSensorTxt = "陀螺仪 x:" + testInfo.gyro_x + " y:" + testInfo.gyro_y + " z:" + testInfo.gyro_z +
                                " 水平仪 x:" + testInfo.acc_x + " y:" + testInfo.acc_y + " z:" + testInfo.acc_z +
                                " 罗盘信息 x:" + testInfo.mag_x + " y:" + testInfo.mag_y + " z:" + testInfo.mag_z;
                        String gpsFine = "(" + (testInfo.GpsFine == 1 ? "fine)" : "noFine)");
                        StringBuilder initExceptionBuilder = new StringBuilder();
                        if (testInfo.InsInitOk == 0) {
                            initExceptionBuilder.append("无陀螺仪;");
                        }
                        if (testInfo.BaroInitOk == 0) {
                            initExceptionBuilder.append("无气压计;");
                        }
                        if (testInfo.MagInitOk == 0) {
                            initExceptionBuilder.append("无罗盘;");
                        }
                        if (testInfo.GpsInitOk == 0) {
                            initExceptionBuilder.append("无GPS;");
                        }
                        if (testInfo.FlowInitOk == 0) {
                            initExceptionBuilder.append("无光流;");
                        }
                        // As in the debug popup, an empty builder means no sensor fault, and a
                        // placeholder is written in place of the list.
                        if (initExceptionBuilder.toString().length() == 0) {
                            initExceptionBuilder.append("无;");
                        }
                        if (rxTxProtocol instanceof DFSGPSProtocol) {
                            testInfo.roll = (int) mDroneStatusModel.rollAngle;
                            testInfo.pitch = (int) mDroneStatusModel.pitchAngle;
                        }

                        String logLine = String.format("测试信息:%s;GPS信息:卫星数:%d,定位:%f,%f %s" +
                                        ",定位精度:%.2fm;角度信息:横滚角:%d,俯仰角:%d,偏航角:%d;其他信息:" +
                                        "温度:%d,气压计:%.2fm,距离:%.1fm,电池电压:%.2fV,电量1:%d,电量2:%d;" +
                                        "初始化异常:%s" +
                                        "数据更新时间(%s)" + "\t\n", tmpSensorTxt, testInfo.gpsNum, testInfo.AirplaneLat, testInfo.AirplaneLon,
                                gpsFine, testInfo.GpsQuality, testInfo.roll, testInfo.pitch, testInfo.yaw,
                                testInfo.temperature, testInfo.baro_alt, distance, testInfo.batVal, testInfo.current1, testInfo.current2,
                                initExceptionBuilder,
                                simpleDateFormat.format(new Date(updateDroneTestInfoTime)));
                        myApplication.getFlyLogFileWritter().write(logLine, true);

                        String flyMode = mNotificationBar.getShowingText();
                        String unLock = mDroneStatusModel.flyState == DroneStatusModel.FlyStateType.UnlockedAndTakeOff ? "是" : "否";//飞行器处于起飞状态
                        String linkType = "未知";
                        // The checks run in sequence, so when the protocol object matches more
                        // than one type, the last matching label wins.
                        if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                            linkType = "BL";
                        }
                        if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                            linkType = "HY";
                        }
                        if (rxTxProtocol instanceof DFSGPSProtocol) {
                            linkType = "DFS";
                        }
                        if (rxTxProtocol instanceof F200GPSProtocol) {
                            linkType = "F200";
                        }
                        String fine = "否";
                        if (mDroneStatusModel.gpsFine) {
                            fine = "是";
                        }
                        StringBuilder statusInitExceptionBuilder = new StringBuilder();
                        if (mDroneStatusModel.insInitOk == 0) {
                            statusInitExceptionBuilder.append("无陀螺仪;");
                        }
                        if (mDroneStatusModel.baroInitOk == 0) {
                            statusInitExceptionBuilder.append("无气压计;");
                        }
                        if (mDroneStatusModel.magInitOk == 0) {
                            statusInitExceptionBuilder.append("无罗盘;");
                        }
                        if (mDroneStatusModel.gpsInitOk == 0) {
                            statusInitExceptionBuilder.append("无GPS;");
                        }
                        if (mDroneStatusModel.flowInitOk == 0) {
                            statusInitExceptionBuilder.append("无光流;");
                        }
                        if (statusInitExceptionBuilder.toString().length() == 0) {
                            statusInitExceptionBuilder.append("无;");
                        }
                        // HY also appends magnetic interference to the status fault list.
                        if (rxTxProtocol instanceof HYBlueLightGPSProtocol) {
                            statusInitExceptionBuilder.append("地磁干扰量:");
                            statusInitExceptionBuilder.append(mDroneStatusModel.magInterference);
                        }
                        String power;
                        String positioning;
                        // BlueLight logs battery as a percentage and accuracy as a quality
                        // percentage ("%%" prints a literal percent sign). Others log voltage and
                        // accuracy in metres.
                        if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                            power = mDroneStatusModel.batteryLevel + "%";
                            positioning = String.format("定位质量:%.0f%%", mDroneStatusModel.accuracy);
                        } else {
                            power = String.format("%.2fV", mDroneStatusModel.batteryVoltage);
                            positioning = String.format("定位精度:%.2fm", mDroneStatusModel.accuracy);
                        }
                        logLine = String.format("飞控协议:%s;飞行模式:%s;正在飞行:%s;飞行高度:%.2fm" +
                                        ";水平速度:%.1fm;垂直速度:%.1fm;" +
                                        "飞行距离:%.1fm;电量:%s;卫星颗数:%d;有定位:%s;%s;异常项目:%s" +
                                        "数据更新时间(%s)" + "\t\n", linkType, flyMode, unLock, mDroneStatusModel.altitude,
                                mDroneStatusModel.speedH, mDroneStatusModel.speedV, distance,
                                power, mDroneStatusModel.satelliteNum, fine, positioning,
                                statusInitExceptionBuilder,
                                simpleDateFormat.format(new Date(updateDroneStatusTime)));
                        myApplication.getFlyLogFileWritter().write(logLine, true);
                    }
                });
    }



    private void stopWriteFlyLogTask() {
        if (writeFlyLogTask != null) {
            writeFlyLogTask.dispose();
        }
    }

    /**
     * Disconnects everything when leaving the screen. The maps are destroyed, periodic sending
     * stops and the status callback is removed before the RxTx channel disconnects and the device
     * closes. The saved SSID is cleared last.
     */
    @Override
    public void finish() {//退出后中断连接
        super.finish();
        mBigMap.onDestroy();
        mMiniMap.onDestroy();

        // rxTxProtocol is null when onCreate returned for lack of a device, so it is checked
        // before use.
        if (rxTxProtocol != null) {
            rxTxProtocol.stopAutomaticTimingSend();
            rxTxProtocol.setDroneMsgCallback(null);
        }
        if (devices != null) {
            devices.getRxTxCommunicator().disconnect();
            devices.close();//关闭链接
        }
        Constants.setDevicesSSID(getApplicationContext(), "");
    }

    @Override
    protected void onDestroy() {
        // The sound pools are released last; they exist even when no device was connected.
        super.onDestroy();
        mEffectSoundPool.release();
        mDroneWarningSoundPool.release();
    }

    /**
     * Binds every view and listener. Toggles with both listeners use the click only to close the
     * menu and the checked change for the real action.
     */
    private void initView() {
        controlBarDefault = findViewById(R.id.control_bar_default);
        controlBarMVGroup = findViewById(R.id.control_bar_mv_group);
        controlBarBackButton = findViewById(R.id.control_bar_back_button);
        controlBarBackButton.setOnClickListener(this);
        controlBarSwitchCamera = findViewById(R.id.control_bar_switch_camera);
        controlBarSwitchCamera.setOnClickListener(this);
        controlBarMV = findViewById(R.id.control_bar_mv);
        controlBarMV.setOnClickListener(this);
        controlBarAlbum = findViewById(R.id.control_bar_album);
        controlBarAlbum.setOnClickListener(this);
        controlBarTakeoff = findViewById(R.id.control_bar_takeoff);
        controlBarTakeoff.setOnClickListener(this);
        controlBarFlyAway = findViewById(R.id.control_bar_fly_away);
        controlBarFlyAway.setOnClickListener(this);
        controlBarMenu = findViewById(R.id.control_bar_menu);
        controlBarMenu.setOnCheckedChangeListener(this);
        controlBarTakePicture = findViewById(R.id.control_bar_take_picture);
        controlBarTakePicture.setOnClickListener(this);
        controlBarRecordVideo = findViewById(R.id.control_bar_record_video);
        controlBarRecordVideo.setOnCheckedChangeListener(this);
        controlBarScale = findViewById(R.id.control_bar_scale);
        controlBarScale.setOnCheckedChangeListener(this);
        controlBarScale.setOnClickListener(this);
        controlBarFindDrone = findViewById(R.id.control_bar_find_drone);
        controlBarFindDrone.setOnClickListener(this);
        controlBarSpiralUp = findViewById(R.id.control_bar_spiral_up);
        controlBarSpiralUp.setOnClickListener(this);
        controlBarGesture = findViewById(R.id.control_bar_gesture);
        controlBarGesture.setOnCheckedChangeListener(this);
        controlBarGesture.setOnClickListener(this);
        controlBarTimeLapseVideo = findViewById(R.id.control_bar_time_lapse_video);
        controlBarTimeLapseVideo.setOnCheckedChangeListener(this);
        controlBarPortraitVideo = findViewById(R.id.control_bar_portrait_video);
        controlBarPortraitVideo.setOnCheckedChangeListener(this);
        controlBarTimeLapseVideo.setOnClickListener(this);
        controlBarVrMode = findViewById(R.id.control_bar_vr_mode);
        controlBarVrMode.setOnCheckedChangeListener(this);
        controlBarVrMode.setOnClickListener(this);
        controlBarCoolVideo = findViewById(R.id.control_bar_cool_video);
        controlBarCoolVideo.setOnCheckedChangeListener(this);
        controlBarMvScale = findViewById(R.id.control_bar_mv_scale);
        controlBarMvScale.setOnCheckedChangeListener(this);
        controlBarMvFilter = findViewById(R.id.control_bar_mv_filter);
        controlBarMvFilter.setOnCheckedChangeListener(this);
        controlBarMvAlbum = findViewById(R.id.control_bar_mv_album);
        controlBarMvAlbum.setOnClickListener(this);
        controlBarMusicList = findViewById(R.id.control_bar_music_list);
        controlBarMusicList.setOnClickListener(this);
        controlBarClose = findViewById(R.id.control_bar_close);
        controlBarClose.setOnClickListener(this);
        controlBarMvTakePicture = findViewById(R.id.control_bar_mv_take_picture);
        controlBarMvTakePicture.setOnClickListener(this);
        controlBarMvRecordVideo = findViewById(R.id.control_bar_mv_record_video);
        controlBarMvRecordVideo.setOnCheckedChangeListener(this);
        ijkVideoView = findViewById(R.id.ijk_video_view);
        rockerControlPanel = findViewById(R.id.rocker_control_panel);
        mMagnifySeekbar = findViewById(R.id.magnify_seekbar);
        receiveImg = findViewById(R.id.receive_img);
        receiveImgProgress = findViewById(R.id.receive_img_progress);
        receiveImgContainer = findViewById(R.id.receive_img_container);
        mBigMap = findViewById(R.id.big_map);
        mVideoViewContainer = findViewById(R.id.video_view_container);
        mMiniMap = findViewById(R.id.mini_map);
        mMiniMap.setOnClickListener(this);
        mNotificationBar = findViewById(R.id.notification_bar);
        mControlBarElectricQuantityImg = findViewById(R.id.control_bar_electric_quantity_img);
        mControlBarWifiSignal = findViewById(R.id.control_bar_wifi_signal);
        mControlBarGpsSignal = findViewById(R.id.control_bar_gps_signal);
        mControlBarGpsText = findViewById(R.id.control_bar_gps_text);
        mDistanceText = findViewById(R.id.distance_text);
        mAltitudeText = findViewById(R.id.altitude_text);
        mHorizontalSpeedText = findViewById(R.id.horizontal_speed_text);
        mVerticalSpeedText = findViewById(R.id.vertical_speed_text);
        mControlBarSetting = findViewById(R.id.control_bar_setting);
        mControlBarSetting.setOnClickListener(this);
        // A long press on settings opens the sensor debug popup, created once with the application
        // context. droneTestInfoUpdate fills it while it is showing.
        mControlBarSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (droneStatusPopupWindows == null) {
                    droneStatusPopupWindows = new DroneStatusPopupWindows(getApplicationContext());
                    droneStatusPopupWindows.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                }
                droneStatusPopupWindows.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                return true;
            }
        });
        mControlBarRocker = findViewById(R.id.control_bar_rocker);
        mControlBarRocker.setOnCheckedChangeListener(this);
        mControlBarRocker.setOnClickListener(this);
        mFlyModeWaypoint = findViewById(R.id.fly_mode_waypoint);
        mFlyModeWaypoint.setOnCheckedChangeListener(this);
        mFlyModeWaypoint.setOnClickListener(this);
        mFlyModeFollowMe = findViewById(R.id.fly_mode_follow_me);
        mFlyModeFollowMe.setOnCheckedChangeListener(this);
        mFlyModeFollowMe.setOnClickListener(this);
        mFlyModeSurround = findViewById(R.id.fly_mode_surround);
        mFlyModeSurround.setOnCheckedChangeListener(this);
        mFlyModeSurround.setOnClickListener(this);
        mControlToolsContainer = findViewById(R.id.control_tools_container);
        mWaypointAltitudeId = findViewById(R.id.waypoint_altitude_id);
        mWaypointAltitudeContent = findViewById(R.id.waypoint_altitude_content);
        mWaypointAltitudeSeekbar = findViewById(R.id.waypoint_altitude_seekbar);
        mWaypointClear = findViewById(R.id.waypoint_clear);
        mWaypointClear.setOnClickListener(this);
        mWayPointSend = findViewById(R.id.way_point_send);
        mWayPointSend.setOnClickListener(this);
        mWaypointModeToolBar = findViewById(R.id.waypoint_mode_tool_bar);
        mControlBarFlyback = findViewById(R.id.control_bar_flyback);
        mControlBarFlyback.setOnClickListener(this);
        mControlBarRotate = findViewById(R.id.control_bar_rotate);
        mControlBarRotate.setOnClickListener(this);
        mFlyRecord = findViewById(R.id.fly_record);
        mFlyRecord.setOnClickListener(this);
        mControlBarShowRecordBtn = findViewById(R.id.control_bar_show_record_btn);
        mControlBarShowRecordBtn.setOnCheckedChangeListener(this);
        mControlBarElectricQuantityText = findViewById(R.id.control_bar_electric_quantity_text);
        mControlBarEmergencyStop = findViewById(R.id.control_bar_emergency_stop);
        // Emergency stop is sent only on a long press, and only when a protocol exists; otherwise
        // the press is not consumed.
        mControlBarEmergencyStop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (rxTxProtocol != null) {
                    rxTxProtocol.setEmergencyStop(true);
                    Toast.makeText(ControlActivity.this, "emergency stop!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });
        mControlBarLanding = findViewById(R.id.control_bar_landing);
        mControlBarLanding.setOnClickListener(this);
        mControlBarRecordTimeText = findViewById(R.id.control_bar_record_time_text);
        mControlBarRemoteSignal = findViewById(R.id.control_bar_remote_signal);
        mControlBarRemoteSignalText = findViewById(R.id.control_bar_remote_signal_text);
        mCalibrationDialogCancel = findViewById(R.id.calibration_dialog_cancel);
        mCalibrationDialogCancel.setOnClickListener(this);
        // setOnClickListener made the view clickable, so this call, which comes after it, turns
        // clicking off again for the cancel text.
        mCalibrationDialogCancel.setClickable(false);
        mCalibrationDialogOk = findViewById(R.id.calibration_dialog_ok);
        mCalibrationDialogOk.setOnClickListener(this);
        mCalibrationDialogContainer = findViewById(R.id.calibration_dialog_container);
        // The calibration container is given a click listener, so taps on it are consumed rather
        // than reaching views behind it.
        mCalibrationDialogContainer.setOnClickListener(this);
        mControlBarExitCurrentFlightModeBtn = findViewById(R.id.control_bar_exit_current_flight_mode_btn);
        mControlBarExitCurrentFlightModeBtn.setOnClickListener(this);
        mControlBarIndoorModeWarning = findViewById(R.id.control_bar_indoor_mode_warning);
        mControlBarIndoorModeWarning.setOnClickListener(this);
        mControlBarCompassJammedWarning = findViewById(R.id.control_bar_compass_jammed_warning);
        mControlBarMVRecordTimeText = findViewById(R.id.control_bar_mv_record_time_text);
        mFirstTimeOpenWarningTips = findViewById(R.id.first_time_open_warning_tips);
        mControlToolsBarIconLine3 = findViewById(R.id.control_tools_bar_icon_line3);
        mControlToolsBarTextLine3 = findViewById(R.id.control_tools_bar_text_line3);
        mControlBackground = findViewById(R.id.control_background);

        mControlAvoidSwitchBtn = findViewById(R.id.control_bar_avoid_switch_button);//避障开关
        mControlAvoidSwitchBtn.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_bar_back_button:
                finish();
                break;
            case R.id.control_bar_switch_camera:
                controlBarMenu.setChecked(false);
                if (devices != null) {
                    // Leaving the main camera is refused while isOpticalClose is set. Otherwise
                    // the camera flag flips and is sent as the new camera choice.
                    if (isMainCamera && isOpticalClose) {
                        Toast.makeText(this, R.string.please_wait_for_the_gps_star_search_to_complete_before_switching_cameras, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    isMainCamera ^= true;
                    devices.getCMDCommunicator().switchCamera(true, 5, isMainCamera,null);
                }
                break;
            case R.id.control_bar_mv:
                controlBarMenu.setChecked(false);
                controlBarMVGroup.setVisibility(View.VISIBLE);
                controlBarDefault.setVisibility(View.INVISIBLE);
                break;
            case R.id.control_bar_album:
            case R.id.control_bar_mv_album:
                startActivity(new Intent(this, MediaSelectActivity.class));
                break;
            case R.id.control_bar_takeoff:
                showTakeoffPopupWindows();
                break;
            case R.id.control_bar_flyback:
                showFlybackPopupWindows();
                break;
            case R.id.control_bar_landing:
                showLandingPopupWindows();
                break;
            case R.id.control_bar_fly_away:
                // The fly-away button's tag marks a running fly-away. Without a tag the
                // confirmation opens. With one, the simulated rocker is cancelled at once instead
                // of waiting for the 5-second timeout.
                if (controlBarFlyAway.getTag() == null) {
                    showFlyAwayPopupWindows();
                } else {//取消策略
                    rockerControlPanel.cancelSimulateTouchRocker();
                    controlBarFlyAway.setPressed(false);
                    controlBarFlyAway.setTag(null);
                }
                break;
            case R.id.control_bar_take_picture:
            case R.id.control_bar_mv_take_picture:
                // In landscape the photo is downloaded from the device, with the BlueLight photo
                // light set. In portrait a frame is captured from the video. The shutter sound
                // plays in both cases.
                if (!isPortrait) {
                    receivePhoto();
                    if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                        rxTxProtocol.setOpenDroneTakePhotoLight(true);
                    }
                } else {
                    takePhoto();
                }
                mEffectSoundPool.play(shutterSoundID, 1, 1, 0, 0, 1);
                break;
            case R.id.control_bar_music_list:
                BGMPicker.launchMusicChooseActivity(this);
                break;
            case R.id.control_bar_rotate:
                controlBarMenu.setChecked(false);
                if(devices != null) {
                    // The flipped orientation flag is sent to the device to rotate its video.
                    isReversal ^= true;
                    devices.getCMDCommunicator().rotateVideo(false,5, isReversal, null);
                }
                break;
            case R.id.control_bar_close:
                controlBarMVGroup.setVisibility(View.INVISIBLE);
                controlBarDefault.setVisibility(View.VISIBLE);
                // setChecked from code leaves isPressed false, so the guarded branches in
                // onCheckedChanged do nothing. Each popup is therefore closed here, and both scale
                // toggles are reset together with the seekbar.
                if (controlBarCoolVideo.isChecked()) {
                    controlBarCoolVideo.setChecked(false);
                    showParticleSystemPopupWindows(false);
                }
                if (controlBarMvFilter.isChecked()) {
                    controlBarMvFilter.setChecked(false);
                    showFilterPopupWindows(false);
                }
                if (controlBarMvScale.isChecked()) {
                    controlBarMvScale.setChecked(false);
                    controlBarScale.setChecked(false);
                    mMagnifySeekbar.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.control_bar_find_drone:
                startActivity(new Intent(this, FindDroneActivity.class));
                break;
            case R.id.control_bar_setting:
                // The settings popup and its callbacks are created once. A second tap closes the
                // popup instead of reopening it.
                if (settingPopupWindows == null) {
                    settingPopupWindows = new SettingPopupWindows(this);
                    settingPopupWindows.setSettingCallback(new SettingPopupWindows.SettingCallback() {
                        @Override
                        public void onRightHandMode(boolean isRightHandMode) {
                            rockerControlPanel.setRightHandMode(isRightHandMode);
                        }

                        @Override
                        public void onSensorControlMode(boolean isSensorControlMode) {
                            rockerControlPanel.turnOnTheAccelerometerController(isSensorControlMode, null);
                        }

                        @Override
                        public void onMapType(int mapType) {
                            mBigMap.setMapType(mapType);
                            mMiniMap.setMapType(mapType);
                        }

                        @Override
                        public void onHighResolution(boolean isHighResolution) {
                            // Changing resolution first leaves portrait mode. The marker firmware
                            // and MR100 devices are always set to quality 2. Other devices get 1
                            // for high resolution, 2 otherwise.
                            controlBarPortraitVideo.setChecked(false);//修改分辨率时，关闭竖屏
                            if (devices != null) {
                                ijkVideoView.setRender(0);
                                //设置视频分辨率
                                if (is20211224Firware() || devices instanceof MR100Devices) {
                                    devices.getCMDCommunicator().setVideoQuality(false,5,2,null);
                                } else {
                                    devices.getCMDCommunicator().setVideoQuality(false,5, isHighResolution ? 1 : 2,null);
                                }
                            }
                        }

                        @Override
                        public void onAccelerationCalibration() {
                            if (rxTxProtocol != null) {
                                rxTxProtocol.setCalibration(true);
                                Toast.makeText(ControlActivity.this, getString(R.string.calibration_sucess), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ControlActivity.this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCompassCalibration() {
                            // DFS drones are not calibrated from settings; they only get an
                            // explanatory toast.
                            if (rxTxProtocol instanceof DFSGPSProtocol) {
                                Toast.makeText(ControlActivity.this, R.string.dfs_calibrate_toast, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startCompassCalibration();
                        }

                        @Override
                        public void onClickEmptyPlace5Times() {
                            showFirmwareDialog();
                        }
                    });
                }
                if (settingPopupWindows.isShowing()) {
                    settingPopupWindows.dismiss();
                } else {
                    settingPopupWindows.showAtLocation(mControlBarSetting, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.control_bar_spiral_up:
                // DFS runs the timed spiral sequence through surround mode. BlueLight switches to
                // its spiral mode and shows the exit button. Other protocols do nothing here.
                if (rxTxProtocol instanceof DFSGPSProtocol) {
                    toSpiralUpModeDFS();
                } else if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                    setExitFlightModeBtn(true);
                    toSpiralUpModeBL(true);
                }
                controlBarMenu.setChecked(false);
                break;
            case R.id.control_bar_exit_current_flight_mode_btn:
                // Unchecking the three mode toggles runs their off branches, which send their
                // mode-off commands. Then the simulated rocker stops and normal fly mode is sent.
                mFlyModeFollowMe.setChecked(false);
                mFlyModeSurround.setChecked(false);
                mFlyModeWaypoint.setChecked(false);
                rockerControlPanel.cancelSimulateTouchRocker();
                setExitFlightModeBtn(false);
                setDFSFlyModeNotification(false, 0);
                if (rxTxProtocol != null) {
                    rxTxProtocol.setNormalFlyMode(true);
                }
                break;
            case R.id.control_bar_indoor_mode_warning:
                mControlBarIndoorModeWarning.setVisibility(View.INVISIBLE);
                break;
            // No break: after starting calibration it falls through to the cancel case, which
            // hides the dialog as well.
            case R.id.calibration_dialog_ok:
                startCompassCalibration();
            case R.id.calibration_dialog_cancel:
                mCalibrationDialogContainer.setVisibility(View.GONE);
                break;
            case R.id.control_bar_gesture:
            case R.id.control_bar_rocker:
            case R.id.control_bar_scale:
            case R.id.control_bar_time_lapse_video:
            case R.id.control_bar_vr_mode:
            case R.id.fly_mode_follow_me:
            case R.id.fly_mode_surround:
            case R.id.fly_mode_waypoint:
                controlBarMenu.setChecked(false);
                break;
            case R.id.fly_record:
                showFlyRecordPopupWindows();
                break;
            case R.id.mini_map:
                // Each mini-map tap swaps which of video and map is large.
                shouldShowBigMap ^= true;
                toggleVideoAndMap();
                break;
            case R.id.way_point_send:
                // A second tap while the choice dialog is open only closes it. Choice 0 uses the
                // current drone altitude and choice 1 the set altitudes. Normal fly mode is sent
                // first, and the waypoints 1200 ms later.
                if (sendWayPointDialog != null && sendWayPointDialog.isShowing()) {
                    sendWayPointDialog.dismiss();
                    return;
                }
                sendWayPointDialog = new AlertDialog.Builder(this)
                        .setItems(new CharSequence[]{getString(R.string.start_waypoint_mode_with_current_altitude),
                                getString(R.string.start_waypoint_mode_with_setting_altitude)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                if (rxTxProtocol == null) {
                                    return;
                                }
                                rxTxProtocol.setNormalFlyMode(true);
                                mWayPointSend.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendWaypointLocations(which != 0);
                                    }
                                },1200);
                            }
                        }).show();
                break;
            case R.id.waypoint_clear:
                // Only the drawn route on the big map is cleared; nothing is sent to the drone.
                mBigMap.clearDrawTrajectory();
                break;
        }
    }

    /**
     * True only for FH devices whose firmwareFlag contains one fixed marker string. That firmware
     * gets fixed video quality and a fixed high-resolution recording size.
     */
    private boolean is20211224Firware() {
        return this.devices instanceof FHDevices && ((FHDevices)devices).firmwareFlag.contains("20211224");
    }

    /**
     * Sends the compass calibration command, or shows the not-connected toast when no protocol
     * exists.
     */
    private void startCompassCalibration() {
        if (rxTxProtocol == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        rxTxProtocol.setCompassCalibration(true);
    }

    /**
     * The tutorial window is built once, anchored on the close button. The MR100 BlueLight pair
     * gets its own clips, with the second clip reused for step three. Skipping simply closes the
     * window.
     */
    private void showCompassCalibrationVideo() {
        if (tutorialVideoPopupWindow == null) {
            tutorialVideoPopupWindow = new CompassCalibrationTutorialVideoPopupWindow(controlBarClose);
            if(isLSX38Drone()) {
                tutorialVideoPopupWindow.setVideoRes(R.raw.calibration_video_01_bl, R.raw.calibration_video_02_bl, R.raw.calibration_video_02_bl);
            }
            tutorialVideoPopupWindow.setSkipCallback(new CompassCalibrationTutorialVideoPopupWindow.SkipCallback() {
                @Override
                public void skip(CompassCalibrationTutorialVideoPopupWindow window) {
                    window.dismiss();
                }
            });
        }
        tutorialVideoPopupWindow.show();
    }

    /**
     * Each point is copied into a new Location before editing. A zero altitude takes the saved
     * default. When not using set altitudes, a non-zero drone altitude replaces every point's
     * altitude. Speed and stay time come from settings, and the stay time goes into setTime in
     * milliseconds: a stay of 3 becomes 3000.
     */
    private void sendWaypointLocations(boolean useSettingAltitude) {//发送航点位置
        if (rxTxProtocol == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        List<Location> drawPoints = mBigMap.getDrawnTrajectoryGPSLocations();
        if (drawPoints == null || drawPoints.isEmpty()) {
            Toast.makeText(this, getString(R.string.click_map_choose_waypoint), Toast.LENGTH_SHORT).show();
        } else {
            Location[] locations = new Location[drawPoints.size()];
            for (int i = 0; i < locations.length; i++) {
                locations[i] = new Location(drawPoints.get(i));
                if (locations[i].getAltitude() == 0) {//读取setting文件中航点高度设置
                    locations[i].setAltitude(Constants.getWayPointDefaultAltitude(this));
                }
                if (!useSettingAltitude) {
                    if (droneAltitude != 0) {
                        locations[i].setAltitude(droneAltitude);//使用飞行器当前高度
                    }
                }
                locations[i].setSpeed(Constants.getWayPointSpeed(this));//航点速度
                locations[i].setTime(Constants.getWayPointStayTime(this) * 1000);//航点停留时间
            }
            rxTxProtocol.setWayPointLocations(locations);

        }
    }

    /**
     * Shows the version text in a dialog whose buttons do nothing. A long press on the text opens
     * the flight log file list.
     */
    private void showFirmwareDialog() {
        TextView textView = new TextView(this);
        textView.setPadding(0, dip2px(20), 0, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setText(("APP Ver:" + getVersionName(getApplicationContext()) + ",Firmware Ver:null,XXXXX") + "\n" + "是否要进行固件升级？");
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(ControlActivity.this, FlyLogFileListActivity.class);
                startActivity(intent);
                return true;
            }
        });
        new AlertDialog.Builder(this)
                .setView(textView)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Returns null when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Switches to the big map only if it is not already showing, so calling it twice does not
     * toggle back.
     */
    private void toggle2BigMap() {
        if (shouldShowBigMap) {
            return;
        }
        shouldShowBigMap = true;
        toggleVideoAndMap();
    }

    /**
     * Big map: the mini map fades out, the big map fades in with the mini map's camera, and the
     * video shrinks to the corner. Back: the reverse, and the big map's markers and route are
     * copied onto the mini map.
     */
    private void toggleVideoAndMap() {
        if (shouldShowBigMap) {
            mMiniMap.startAnimation(mapHideAnimation);
            mBigMap.setAlpha(1);
            mBigMap.startAnimation(mapShowAnimation);
            mBigMap.syncCameraPosition(mMiniMap, 1.5f);
            mVideoViewContainer.startAnimation(scaleToCornerAnimation);
        } else {
            mMiniMap.startAnimation(mapShowAnimation);
            mBigMap.startAnimation(mapHideAnimation);
            mVideoViewContainer.startAnimation(scaleToFullScreenAnimation);
            mMiniMap.syncCameraPosition(mBigMap, -1.5f);
            mMiniMap.copyMarkerAndPolyline(mBigMap);//复制航点与轨迹
        }
    }

    /**
     * All four flight commands share one confirmation popup with a command type. Tapping the same
     * command while its popup shows closes it. Tapping another command retypes it and swaps the
     * callback without reshowing. Confirming takeoff sends unlock, then takeoff 1200 ms later.
     */
    private void showTakeoffPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_TAKEOFF) {
            confirmationPopupWindows.dismiss();
            return;
        }
        confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_TAKEOFF);
        confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                if (devices != null) {
                    rxTxProtocol.setUnlocked(true);
                    controlBarTakeoff.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rxTxProtocol.setTakeOff(true);
                        }
                    }, 1200);
                }
            }
        });
        if (!confirmationPopupWindows.isShowing()) {
            confirmationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Confirming sends landing, if a device is connected.
     */
    private void showLandingPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_LANDING) {
            confirmationPopupWindows.dismiss();
            return;
        }
        confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_LANDING);
        confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                if (devices != null) {
                    rxTxProtocol.setLanding(true);
                }
            }
        });
        if (!confirmationPopupWindows.isShowing()) {
            confirmationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Confirming pushes the rocker to a fixed simulated position for 5 seconds and marks the
     * button pressed with a tag. A second tap or the timeout cancels it.
     */
    private void showFlyAwayPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_FLYAWAY) {
            confirmationPopupWindows.dismiss();
            return;
        }
        confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_FLYAWAY);
        confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                controlBarFlyAway.setPressed(true);
                controlBarFlyAway.setTag(true);
                rockerControlPanel.simulateTouchRocker(0, -50, 0, 30);
                rockerControlPanel.postDelayed(new Runnable() {//5秒钟取消策略
                    @Override
                    public void run() {
                        rockerControlPanel.cancelSimulateTouchRocker();
                        controlBarFlyAway.setPressed(false);
                        controlBarFlyAway.setTag(null);
                    }
                }, 5000);
            }
        });
        if (!confirmationPopupWindows.isShowing()) {
            confirmationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Confirming sends flyback, if a device is connected.
     */
    private void showFlybackPopupWindows() {
        if (confirmationPopupWindows == null) {
            confirmationPopupWindows = new FlightCommandConfirmationPopupWindows(this);
        }
        if (confirmationPopupWindows.isShowing() && confirmationPopupWindows.getCmdType() == FlightCommandConfirmationPopupWindows.CMD_FLYBACK) {
            confirmationPopupWindows.dismiss();
            return;
        }
        confirmationPopupWindows.setCommandType(FlightCommandConfirmationPopupWindows.CMD_FLYBACK);
        confirmationPopupWindows.setConfirmCallback(new FlightCommandConfirmationPopupWindows.OnConfirmCallback() {
            @Override
            public void onConfirm() {
                if (devices != null) {
                    rxTxProtocol.setFlyback(true);
                }
            }
        });
        if (!confirmationPopupWindows.isShowing()) {
            confirmationPopupWindows.showAtLocation(controlBarTakeoff, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.control_bar_menu:
                toggleMenu(isChecked);
                break;
            case R.id.control_bar_gesture:
                toggleGesture(isChecked);
                break;
            case R.id.control_bar_time_lapse_video:
                break;
            case R.id.control_bar_vr_mode:
                ijkVideoView.setVRMode(isChecked);
                break;
            case R.id.control_bar_cool_video:
                // The particle effect and the filter exclude each other: opening one closes the
                // other and its popup.
                if (buttonView.isPressed()) {
                    showParticleSystemPopupWindows(isChecked);
                    if (controlBarMvFilter.isChecked()) {
                        controlBarMvFilter.setChecked(false);
                        showFilterPopupWindows(false);
                    }
                }
                break;
            case R.id.control_bar_mv_scale:
            case R.id.control_bar_scale:
                // The normal and MV scale toggles stay in step, and both control the magnify
                // seekbar.
                if (buttonView.isPressed()) {
                    controlBarMvScale.setChecked(isChecked);
                    controlBarScale.setChecked(isChecked);
                    mMagnifySeekbar.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                }
                break;
            case R.id.control_bar_mv_filter:
                if (buttonView.isPressed()) {
                    showFilterPopupWindows(isChecked);
                    if (controlBarCoolVideo.isChecked()) {
                        controlBarCoolVideo.setChecked(false);
                        showParticleSystemPopupWindows(false);
                    }
                }
                break;
            case R.id.control_bar_record_video:
                // The pressed toggle starts or stops recording, then mirrors its state onto the
                // other toggle. The mirror is not pressed, so toggleRecord does not run twice.
                if (buttonView.isPressed()) {
                    toggleRecord(isChecked);
                    controlBarMvRecordVideo.setChecked(isChecked);
                }
                break;
            case R.id.control_bar_mv_record_video:
                if (buttonView.isPressed()) {
                    toggleRecord(isChecked);
                    controlBarRecordVideo.setChecked(isChecked);
                }
                break;
            // Portrait zooms the video by 3.125 on one axis and narrows the view to height / 1.77.
            // Example: a height of 1080 gives a width of 610. Turning it off restores 1.0 zoom and
            // the container's width.
            case R.id.control_bar_portrait_video:
                controlBarMenu.setChecked(false);
                if (isChecked) {
                    isPortrait = true;
                    ijkVideoView.setMagnification(3.125, 1);
                    ViewGroup.LayoutParams layoutParams = ijkVideoView.getLayoutParams();
                    layoutParams.width = (int) (ijkVideoView.getHeight() / 1.77);
                    ijkVideoView.setLayoutParams(layoutParams);
                } else {
                    isPortrait = false;
                    ijkVideoView.setMagnification(1.0, 1.0);
                    ViewGroup.LayoutParams layoutParams = ijkVideoView.getLayoutParams();
                    layoutParams.width = mVideoViewContainer.getWidth();
                    ijkVideoView.setLayoutParams(layoutParams);
                }
                break;
            case R.id.control_bar_show_record_btn:
                // Checked shows the record button in place of the take-picture button; unchecked
                // swaps them back.
                controlBarTakePicture.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                controlBarRecordVideo.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.control_bar_rocker:
                showRockerPanel(isChecked);
                break;
            case R.id.fly_mode_waypoint:
                // Turning waypoint mode on unchecks follow-me and surround, whose off branches
                // send their mode-off commands. The mode itself then starts 1200 ms later, or at
                // once when nothing else was on.
                setExitFlightModeBtn(isChecked);
                setDFSFlyModeNotification(isChecked, R.id.fly_mode_waypoint);
                boolean needDelay = isChecked && (mFlyModeFollowMe.isChecked() || mFlyModeSurround.isChecked());
                if (needDelay) {
                    mFlyModeFollowMe.setChecked(false);
                    mFlyModeSurround.setChecked(false);
                }
                mFlyModeWaypoint.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toWaypointMode(isChecked);//启用航点模式
                    }
                }, needDelay ? 1200 : 0);
                break;
            case R.id.fly_mode_surround:
                // Same pattern as waypoint mode. DFS sends the phone position for orbiting, while
                // other protocols only switch the mode.
                setExitFlightModeBtn(isChecked);
                setDFSFlyModeNotification(isChecked, R.id.fly_mode_surround);
                needDelay = isChecked && (mFlyModeFollowMe.isChecked() || mFlyModeWaypoint.isChecked());
                if (needDelay) {
                    mFlyModeFollowMe.setChecked(false);
                    mFlyModeWaypoint.setChecked(false);
                }
                mFlyModeSurround.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rxTxProtocol instanceof DFSGPSProtocol) {
                            toSurroundModeDFS(isChecked);//启用环绕飞行模式，传输我方位置
                        } else {
                            toSurroundMode(isChecked);
                        }
                    }
                }, needDelay ? 1200 : 0);
                break;
            case R.id.fly_mode_follow_me:
                // Same pattern as waypoint mode, for follow-me.
                setExitFlightModeBtn(isChecked);//取消按钮显示
                setDFSFlyModeNotification(isChecked, R.id.fly_mode_follow_me);
                needDelay = isChecked && (mFlyModeWaypoint.isChecked() || mFlyModeSurround.isChecked());
                if (needDelay) {
                    mFlyModeWaypoint.setChecked(false);
                    mFlyModeSurround.setChecked(false);
                }
                mFlyModeFollowMe.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toFollowMeMode(isChecked);//跟随模式
                    }
                }, needDelay ? 1200 : 0);
                break;
            case R.id.control_bar_avoid_switch_button:
                // The avoidance switch closes the menu and sends the new avoidance state when a
                // protocol exists.
                controlBarMenu.setChecked(false);
                if (rxTxProtocol != null) {
                    rxTxProtocol.setAvoidance(isChecked);
                }
                break;
        }
    }

    //退出当前飞行模式按钮的显示
    private void setExitFlightModeBtn(boolean visible) {
        if (visible) {
            mControlBarExitCurrentFlightModeBtn.setVisibility(View.VISIBLE);
        } else {
            mControlBarExitCurrentFlightModeBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turning on only shows the toolbar, switches to the big map and enables route drawing; the
     * route is sent through the send button. Turning off disables drawing and sends waypoint-off
     * and normal mode.
     */
    private void toWaypointMode(boolean isOn) {
        int visibility = isOn ? View.VISIBLE : View.INVISIBLE;
        mWaypointModeToolBar.setVisibility(visibility);
        if (isOn) {
            toggle2BigMap();
            mBigMap.openDrawTrajectoryMode(true, false);
        } else {
            mBigMap.openDrawTrajectoryMode(false, false);
            if (rxTxProtocol != null) {
                rxTxProtocol.setWayPointMode(false);
                rxTxProtocol.setNormalFlyMode(true);
            }
        }
    }

    /**
     * The emergency stop button is shown and hidden together with the rocker, and the protocol is
     * told whether the rocker is open.
     */
    private void showRockerPanel(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
        rockerControlPanel.setVisibility(visibility);
        mControlBarEmergencyStop.setVisibility(visibility);
        if (rxTxProtocol != null) {
            rxTxProtocol.setRockerOpen(isShow);
        }
    }

    /**
     * Entering leaves normal mode before turning surround on. Leaving turns surround off before
     * restoring normal mode.
     */
    private void toSurroundMode(boolean isOn) {
        if (rxTxProtocol == null) {
            return;
        }
        if (isOn) {
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setAroundMode(true);
        } else {
            rxTxProtocol.setAroundMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    /**
     * Same ordering as toSurroundMode, for the BlueLight spiral mode.
     */
    private void toSpiralUpModeBL(boolean isOpen) {
        if (rxTxProtocol == null) {
            return;
        }
        if (isOpen) {
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setSpiralUpFlyMode(true);
        } else {
            rxTxProtocol.setSpiralUpFlyMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    private Disposable sendMyLocationForSurroundModeTask;

    /**
     * Any running position sender is disposed first, so both turning on and off stop the old one.
     */
    private void toSurroundModeDFS(boolean isOn) {
        if (sendMyLocationForSurroundModeTask != null) {
            sendMyLocationForSurroundModeTask.dispose();
        }
        if (rxTxProtocol == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        // The phone position is read once, when the mode starts. Every 200 ms tick resends that
        // same fix with the current radius, drone altitude and speed, and ticks are skipped while
        // the drone altitude is 0.0. Turning the mode off needs no fix.
        final Location gpsLocation = mBigMap.getGPSLocation();
        if (isOn && (gpsLocation == null || gpsLocation.getLongitude() == 0.0)) {
            Toast.makeText(this, getString(R.string.make_sure_you_are_currently_outdoors_and_waiting_for_the_location), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isOn) {
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setAroundMode(true);
            sendMyLocationForSurroundModeTask = Observable.interval(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {//设置环绕半径、高度、速度，发送环绕点
                            if (gpsLocation == null || gpsLocation.getLongitude() == 0.0 || droneAltitude == 0.0) {
                                return;
                            }
                            // Each tick writes the radius into the Location's extras as "circleR",
                            // with the current drone altitude and surround speed, and sends it as
                            // the orbit centre.
                            Bundle bundle = new Bundle();
                            bundle.putInt("circleR", dfsSurroundModeCircleR);
                            gpsLocation.setExtras(bundle);
                            gpsLocation.setAltitude(droneAltitude);
                            gpsLocation.setSpeed(dfsSurroundModespeed);
                            rxTxProtocol.setAroundPointLocation(gpsLocation);
                        }
                    });
        } else {
            rxTxProtocol.setAroundMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    /**
     * Needs a status model, a home distance of at most 50 and a drone altitude of at least 10. A
     * distance above 5 becomes the radius: 12.7 gives 12. Then surround starts at speed 2, a
     * simulated rocker input starts at 5 s, and at 35 s surround is unchecked and the radius,
     * speed and flag are restored.
     */
    private void toSpiralUpModeDFS() {
        if (mDroneStatusModel == null) {
            return;
        }
        if (mDroneStatusModel.homeDistance > 5) {
            dfsSurroundModeCircleR = (int) mDroneStatusModel.homeDistance;
        }
        if (mDroneStatusModel.homeDistance > 50) {
            dfsSurroundModeCircleR = 5;
            Toast.makeText(this, R.string.distance_out_of_range, Toast.LENGTH_SHORT).show();
            return;
        }
        if (droneAltitude < 10) {
            Toast.makeText(this, R.string.this_function_can_only_be_activated_when_the_flight_altitude_is_greater_than_10_meters, Toast.LENGTH_SHORT).show();
            return;
        }
        isSpiralUp = true;
        dfsSurroundModespeed = 2;
        if (!mFlyModeSurround.isChecked()) {
            // performClick toggles the button and runs its checked branch. That branch has no
            // isPressed guard, so surround starts as if tapped.
            mFlyModeSurround.performClick();
        }
        ijkVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFlyModeSurround.isChecked()) {
                    rockerControlPanel.simulateTouchRocker(0, 0, 0, 20);
                }
            }
        }, 5000);
        ijkVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFlyModeSurround.isChecked()) {
                    mFlyModeSurround.performClick();//取消环绕模式
                }
                rockerControlPanel.cancelSimulateTouchRocker();
                dfsSurroundModeCircleR = 5;
                dfsSurroundModespeed = 1;
                isSpiralUp = false;
            }
        }, 35000);
    }

    /**
     * Any running sender is disposed first. Turning on sends the mode commands, then checks for a
     * phone fix. Without one, null or both coordinates exactly 0.0, it unchecks the toggle, which
     * runs the off branch and sends follow-off and normal mode. Each 200 ms tick sends a freshly
     * read phone position.
     */
    private void toFollowMeMode(boolean isOn) {//跟随手机位置
        if (sendMyLocationTask != null) {
            sendMyLocationTask.dispose();
        }
        if (rxTxProtocol == null) {
            Toast.makeText(this, getString(R.string.devices_not_connect), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isOn) {
            rxTxProtocol.setNormalFlyMode(false);
            rxTxProtocol.setFollowedMeMode(true);
            final Location gpsLocation = mBigMap.getGPSLocation();
            if (gpsLocation == null || gpsLocation.getLatitude() == 0.0 && gpsLocation.getLongitude() == 0.0) {
                mFlyModeFollowMe.setChecked(false);
                Toast.makeText(this, getString(R.string.make_sure_you_are_currently_outdoors_and_waiting_for_the_location), Toast.LENGTH_SHORT).show();
                return;
            }
            sendMyLocationTask = Observable.interval(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            Location location = mBigMap.getGPSLocation();
                            // Ticks are skipped while the phone longitude or the drone altitude is
                            // 0.0.
                            if (location == null || (location.getLongitude() == 0.0 || droneAltitude == 0.0)) {
                                return;
                            }
                            rxTxProtocol.setFollowMeLocation(location);
                            location.setAltitude(droneAltitude);//设置和无人机高度一致
                        }
                    });
        } else {
            rxTxProtocol.setFollowedMeMode(false);
            rxTxProtocol.setNormalFlyMode(true);
        }
    }

    private void setDFSFlyModeNotification(boolean isSet, int checkedButtonId) {
    }

    private void toggleHumanoidFollower(boolean isOn) {
    }

    /**
     * Only the tools container's visibility changes; closing happens through unchecking
     * controlBarMenu.
     */
    private void toggleMenu(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
        mControlToolsContainer.setVisibility(visibility);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or popup closes, hides the system bars
        // again.
        if (hasFocus) {
            hideVirtualButtons();
        }
    }

    /**
     * Uses non-sticky immersive mode: a swipe brings the bars back and they stay until this runs
     * again, which happens on create, resume, focus gain and each touch-down that does not close
     * the menu.
     */
    private void hideVirtualButtons() {
        //隐藏状态栏和底部导航栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * The recognizer is built once and runs its photo and video actions on the UI thread. While
     * on, each 640x480 frame buffer becomes an ARGB bitmap, is flipped into viewing orientation
     * and is passed to the recognizer with a 0.2 threshold. Turning off removes the frame
     * callback.
     */
    private void toggleGesture(boolean open) {//开启或关闭手势识别
        if (open) {
            if (gestureReconizerHelper == null) {
                gestureReconizerHelper = new GestureReconizerHelper(this, new GestureReconizerHelper.ReconizeResultCallback() {
                    @Override
                    public void photo() {//手势识别拍照
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controlBarTakePicture.performClick();
                            }
                        });
                    }

                    @Override
                    public void video() {//手势识别开录
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The record button is made visible and clicked. toggleRecord is
                                // then called with its new checked state, because performClick
                                // does not set the pressed flag that the record branch of
                                // onCheckedChanged requires.
                                mControlBarShowRecordBtn.setChecked(true);
                                controlBarRecordVideo.performClick();
                                toggleRecord(controlBarRecordVideo.isChecked());
                            }
                        });
                    }
                });
            }
            ijkVideoView.setOnFrameByteBufferCallBack(new MultiFunctionRender.OnFrameBufferCallback() {
                @Override
                public int onFrameBuffer(ByteBuffer buffer) {
                    if (gestureReconizerHelper != null && controlBarGesture.isChecked()) {//取640x480的视频帧用于手势识别
                        // An ARGB_8888 640x480 bitmap needs 640 * 480 * 4 = 1,228,800 bytes from
                        // the buffer. copyPixelsFromBuffer throws if the buffer holds fewer.
                        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);//原视频方向转换为正常显示方向的图片
                        Matrix matrix = new Matrix();
                        // Mirroring left-right and then turning 180 degrees together equal a
                        // single top-to-bottom flip.
                        matrix.postScale(-1, 1);
                        matrix.postRotate(-180);
                        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, 640, 480, matrix, true);
                        gestureReconizerHelper.process(getApplicationContext(), flippedBitmap, 0.2f);
                    }
                    return 20;
                }
            }, 640, 480);
        } else {
            ijkVideoView.setOnFrameByteBufferCallBack(null, 0, 0);
        }
    }

    private void showFilterPopupWindows(boolean isShow) {
        // The filter popup is shown under the MV button only if not already showing.
        if (!isShow) {
            filterChoosePopupWindows.dismiss();
        } else {
            if (!filterChoosePopupWindows.isShowing()) {
                filterChoosePopupWindows.show(controlBarMV);
            }
        }
    }

    private void showParticleSystemPopupWindows(boolean isShow) {
        if (!isShow) {
            particleEffectsChoosePopupWindows.dismiss();
        } else {
            if (!particleEffectsChoosePopupWindows.isShowing()) {
                particleEffectsChoosePopupWindows.show(controlBarMV);
            }
        }
    }

    /**
     * Installs a fresh photo callback on each request, then asks the device to send its photo. The
     * fully received file is resized before the UI update. Progress fills a bar; when finished,
     * the image loads without caches so the rewritten file is read anew, the media store is told,
     * and the preview fades to 0.2 over 3 seconds before hiding.
     */
    private void receivePhoto() {
        if (devices != null) {
            devices.getCMDCommunicator().setReceiveRemotePhotoCallback(new CMDCommunicator.OnReceiveRemotePhotoCallback() {
                @Override
                public String generatePhotoFileName() {
                    return Constants.generatePicName(Constants.getPhotoPath(getApplicationContext()));
                }

                @Override
                public void onReceive(final int progress, final boolean isFinish, final String fileName) {
                    if (progress == 100 && isFinish) {
                        // The resize runs on the callback's own thread before posting to the UI:
                        // 7680x4320 with high-resolution preview, 5760x3240 otherwise.
                        if (Constants.getIsHighResolutionPreview(getApplicationContext())) {
                            resizeJPG(fileName, 7680, 4320);
                        } else {
                            resizeJPG(fileName, 5760, 3240);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (receiveImgContainer.getVisibility() != View.VISIBLE) {
                                receiveImgContainer.setVisibility(View.VISIBLE);
                                receiveImgProgress.setVisibility(View.VISIBLE);
                                receiveImgContainer.clearAnimation();
                            }
                            // The previous image is cleared on every progress step so a stale
                            // photo never shows during a new download.
                            receiveImg.setImageDrawable(null);
                            receiveImgProgress.setProgress(progress);
                            if (isFinish) {
                                receiveImgProgress.setVisibility(View.INVISIBLE);
                                Glide.with(ControlActivity.this)
                                        .applyDefaultRequestOptions(new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                                        .load(fileName).into(receiveImg);
                                MediaScannerConnection.scanFile(ControlActivity.this, new String[]{fileName}, null, null);
                                AlphaAnimation disappear = new AlphaAnimation(1.0f, 0.2f);
                                disappear.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        receiveImgContainer.clearAnimation();
                                        receiveImgContainer.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                disappear.setDuration(3000);
                                disappear.setFillAfter(true);
                                receiveImgContainer.startAnimation(disappear);
                            }
                        }
                    });
                }
            });
            // FH command channels take a true argument for this request; others use the plain
            // request.
            if (devices.getCMDCommunicator() instanceof FHCMDCommunicator) {
                ((FHCMDCommunicator) devices.getCMDCommunicator()).sendReceiveRemotePhotoCMD(true);
            } else {
                devices.getCMDCommunicator().sendReceiveRemotePhotoCMD();
            }
        }
    }

    /**
     * Scales width and height separately to the exact target: 1920x1080 to 7680x4320 is 4 on both
     * axes, but a 4:3 source is stretched. If the file cannot be decoded, nothing changes.
     */
    private void resizeJPG(String fileName, int width, int height) {
        Bitmap rawCaptureBitmap = BitmapFactory.decodeFile(fileName);
        if (rawCaptureBitmap != null) {
            float widthScale = (float) width / rawCaptureBitmap.getWidth();
            float heightScale = (float) height / rawCaptureBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(widthScale, heightScale);
            Bitmap resizeBitmap = Bitmap.createBitmap(rawCaptureBitmap, 0, 0, rawCaptureBitmap.getWidth(), rawCaptureBitmap.getHeight(), matrix, true); //新的缩放后的bitmap
            File file = new File(fileName);
            // The JPEG at quality 92 is written beside the original, which it replaces under the
            // same name only once written. If writing fails, the original stays.
            File resizedFile = new File(fileName + ".tmp");
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(resizedFile);
                try {
                    resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 92, fileOutputStream);
                    fileOutputStream.flush();
                } finally {
                    fileOutputStream.close();
                }
                // The original is deleted only after the temporary file is fully written and
                // closed. The finally block's delete of the temporary file then finds nothing
                // after a successful rename, and removes a partial file after a failure.
                file.delete();
                resizedFile.renameTo(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                resizedFile.delete();
                // Both bitmaps are recycled in every path once the file work ends.
                rawCaptureBitmap.recycle();
                resizeBitmap.recycle();
            }
        }
    }

    /**
     * Works only while video plays. The capture size is the video's own size, or 1280x720 when
     * unknown, and portrait overrides it with 1440x2560. The JPEG is saved at quality 95 and
     * scanned into the media store after compression, whether it succeeded or not.
     */
    private void takePhoto() {//从视频画面截图拍照
        if (!ijkVideoView.isPlaying()) {
            return;
        }
        int width = 1280, height = 720;
        if (ijkVideoView.getmVideoWidth() > 0) {
            width = ijkVideoView.getmVideoWidth();
            height = ijkVideoView.getmVideoHeight();
        }
        if (isPortrait) {
            width = 1440;
            height = 2560;
        }
        final String fileName = Constants.generatePicName(Constants.getPhotoPath(this));//图片文件路径
        ijkVideoView.capture(fileName, width, height, 95, null, new IjkVideoView.OnCompressBitmapCallback() {
            @Override
            public void onCompressFinish(boolean success) {
                //通知相册
                MediaScannerConnection.scanFile(ControlActivity.this, new String[]{fileName}, null, null);
            }
        });
    }

    /**
     * Tick n shows n + 1 seconds, so the first tick after one second shows "00:01" and tick 64
     * shows "01:05". Any earlier timer is disposed first.
     */
    private void startCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setText("00:00");
        mControlBarMVRecordTimeText.setText("00:00");
        mControlBarRecordTimeText.setVisibility(View.VISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.VISIBLE);
        countRecordTimeTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        mControlBarRecordTimeText.setText(secondToTime(aLong + 1));
                        mControlBarMVRecordTimeText.setText(secondToTime(aLong + 1));
                    }
                });
    }

    /**
     * The time lapse timer blinks: even ticks hide the text and odd ticks show it. It shows (n +
     * 1) / 10 seconds, the same factor of ten as between the 25 and 2.5 record speeds. Example:
     * tick 24 shows "00:02".
     */
    private void startCountRecordTimeLapse() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setText("00:00");
        mControlBarMVRecordTimeText.setText("00:00");
        mControlBarRecordTimeText.setVisibility(View.VISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.VISIBLE);
        countRecordTimeTask = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (aLong % 2 == 0) {
                            mControlBarRecordTimeText.setAlpha(0);
                            mControlBarMVRecordTimeText.setAlpha(0);
                        } else {
                            mControlBarRecordTimeText.setAlpha(1);
                            mControlBarMVRecordTimeText.setAlpha(1);
                        }
                        mControlBarRecordTimeText.setText(secondToTime((aLong + 1) / 10));
                        mControlBarMVRecordTimeText.setText(secondToTime((aLong + 1) / 10));
                    }
                });
    }

    /**
     * Alpha is reset to 1 because the time-lapse blink may have left the text hidden.
     */
    private void stopCountRecordTime() {
        if (countRecordTimeTask != null && !countRecordTimeTask.isDisposed()) {
            countRecordTimeTask.dispose();
        }
        mControlBarRecordTimeText.setVisibility(View.INVISIBLE);
        mControlBarMVRecordTimeText.setVisibility(View.INVISIBLE);
        mControlBarRecordTimeText.setAlpha(1);
        mControlBarMVRecordTimeText.setAlpha(1);
    }

    /**
     * A start while recording is ignored, but a stop always sends the remote stop and clears
     * state. Start needs playing video, or both toggles are unchecked. Size rules apply in order
     * and the last match wins: video size (default 1280x720), then 2976x1680 for the marker
     * firmware with high resolution, 1920x1080 for MR100, and 720x1280 in portrait.
     */
    private void toggleRecord(boolean isRecord) {
        if (isRecord && isRecording) {
            return;
        }
        if (!isRecord) {
            if (devices != null) {
                devices.getCMDCommunicator().remoteStopRecord(false, 5, null);
            }
            if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                rxTxProtocol.setOpenDroneRecordLight(false);
                ((BlueLightGPSProtocol) rxTxProtocol).setDroneAlreadyStartRecord(false);
            }
            stopCountRecordTime();
            ijkVideoView.stopRecord();
            isRecording = false;
        } else {
            if (!ijkVideoView.isPlaying()) {
                controlBarRecordVideo.setChecked(false);
                controlBarMvRecordVideo.setChecked(false);
                return;
            }
            if(devices != null){
                devices.getCMDCommunicator().remoteStartRecord(false, 5,null);
            }
            if (rxTxProtocol instanceof BlueLightGPSProtocol) {
                rxTxProtocol.setOpenDroneRecordLight(true);
                ((BlueLightGPSProtocol) rxTxProtocol).setDroneAlreadyStartRecord(true);
            }
            isRecording = true;
            float recordSpeed;
            // Time lapse records at speed 2.5 and uses the blinking timer; normal recording uses
            // 25 and the plain timer.
            if (controlBarTimeLapseVideo.isChecked()) {
                startCountRecordTimeLapse();
                recordSpeed = 2.5f;
            } else {
                startCountRecordTime();
                recordSpeed = 25f;
            }
            int width = 1280, height = 720;
            if (ijkVideoView.getmVideoWidth() > 0) {
                width = ijkVideoView.getmVideoWidth();
                height = ijkVideoView.getmVideoHeight();
            }
            //高分辨率预览时指定录制分辨率
            if (is20211224Firware() && Constants.getIsHighResolutionPreview(this)) {
                width = 2976;
                height = 1680;
            }
            if (devices instanceof MR100Devices) {
                width = 1920;
                height = 1080;
            }
            if (isPortrait) {
                width = 720;
                height = 1280;
            }
            final String fileName = Constants.generateVideoName(Constants.getVideoPath(this));
            // Bitrate 7 * 1024 * 1024 = 7,340,032 at 25 frames per second. Encoder failures
            // uncheck both toggles from code, which the record branches ignore. Completion hands
            // the file to finishRecord.
            ijkVideoView.startRecord(width, height, 7 * 1024 * 1024, 25, recordSpeed, fileName, new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                @Override
                public void onEncodingProcessNotFinishErro() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlBarRecordVideo.setChecked(false);
                            controlBarMvRecordVideo.setChecked(false);
                        }
                    });
                }

                @Override
                public void onEncoderErro(String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            controlBarRecordVideo.setChecked(false);
                            controlBarMvRecordVideo.setChecked(false);
                            Toast.makeText(ControlActivity.this, getString(R.string.record_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    finishRecord(fileName);
                }
            });
        }
    }

    /**
     * Without background music the file is only scanned. With it, music is mixed into a sibling
     * file: "/v/a1.mp4" gives "/v/a1_bgm.mp4". On success that file replaces the original; on
     * failure or cancel it is deleted. The path is expected to contain a dot.
     */
    private void finishRecord(final String inputVideoPath) {//录像结束，按需合成背景音乐
        if (!BGMPicker.isOpenBGMMode(getApplication())) {
            MediaScannerConnection.scanFile(this, new String[]{inputVideoPath}, null, null);//刷新媒体库
            return;
        }
        final int lastIndexOfDot = inputVideoPath.lastIndexOf(".");
        final String coverbgmVideoOutputPath = inputVideoPath.substring(0, lastIndexOfDot) + "_bgm" + inputVideoPath.substring(lastIndexOfDot);
        BGMPicker.coverVideoBGM(getApplication(), inputVideoPath, coverbgmVideoOutputPath, new BGMPicker.CoverBGMCallback() {
            @Override
            public void onResult(boolean isSuccess, String reason) {
                if (isSuccess) {
                    File inputFile = new File(inputVideoPath);
                    inputFile.delete();
                    new File(coverbgmVideoOutputPath).renameTo(inputFile);
                } else {
                    new File(coverbgmVideoOutputPath).delete();
                }
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{inputVideoPath}, null, null);
            }

            @Override
            public void onCancel() {
                new File(coverbgmVideoOutputPath).delete();
                MediaScannerConnection.scanFile(getApplication(), new String[]{inputVideoPath}, null, null);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down outside the tools container while the menu is open only closes the menu and
        // is consumed. Otherwise the system bars are hidden again and the event dispatches
        // normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {//点击菜单以外的位置时收起菜单
            if ((ev.getX() < mControlToolsContainer.getX() || ev.getX() > mControlToolsContainer.getX() + mControlToolsContainer.getWidth()
                    || ev.getY() < mControlToolsContainer.getY() || ev.getY() > mControlToolsContainer.getY() + mControlToolsContainer.getHeight())
                    && controlBarMenu.isChecked()) {
                controlBarMenu.setChecked(false);
                return true;//拦截
            } else {
                hideVirtualButtons();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showFlyRecordPopupWindows() {
        // The flight record popup is created once and reused.
        if (flyRecordPopupWindows == null) {
            flyRecordPopupWindows = new FlyRecordPopupWindows((MyApplication) getApplication());
        }
        flyRecordPopupWindows.showAtLocation(controlBarMV, Gravity.CENTER, 0, 0);
    }

    /**
     * Rounds dp to pixels by adding 0.5 before truncating: at density 2.75, 100 dp gives 275.5,
     * which becomes 275.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onBackPressed() {
        // Back closes the debug popup first, then the calibration tutorial, and leaves the screen
        // only when neither is showing.
        if (droneStatusPopupWindows != null && droneStatusPopupWindows.isShowing()) {
            droneStatusPopupWindows.dismiss();
            return;
        }
        if (tutorialVideoPopupWindow != null && tutorialVideoPopupWindow.isShowing()) {
            tutorialVideoPopupWindow.dismiss();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Always two-digit minutes and seconds, with no hour field: 125 gives "02:05" and 3725 gives
     * "62:05".
     */
    private static String secondToTime(long second) {
        StringBuilder stringBuilder = new StringBuilder();
        long min = second / 60;
        second = second % 60;
        if (min < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(min);
        stringBuilder.append(":");
        if (second < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(second);
        return stringBuilder.toString();
    }

}
