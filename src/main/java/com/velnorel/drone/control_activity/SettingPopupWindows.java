/*
 * Builds the drone settings popup, sized to four fifths of the screen width, with four tab radio
 * buttons that switch which of four content panels is visible. Init reads stored settings from
 * Constants into the widgets. After that, the control-mode and preview toggles and the three
 * waypoint seekbars write any change back through Constants. Toggles, map-type picks, calibration
 * taps and a hidden five-tap gesture are passed to an optional SettingCallback. Until
 * setSettingCallback is called, the persisted settings still save but the host hears nothing.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.drone.Constants;
import com.velnorel.drone.R;

/**
 * Acts as the listener for its own radio buttons and clickable views, so both dispatch methods
 * below branch on the view id.
 */
public class SettingPopupWindows extends PopupWindow implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{

    private RadioButton mPopupWindowsSettingsController;
    private RadioButton mPopupWindowsSettingsWaypoint;
    private RadioButton mPopupWindowsSettingsMap;
    private RadioButton mPopupWindowsSettingsOthers;
    /**
     * Hidden tap target; taps on it drive the lastClickTime/clickCount counter in onClick.
     */
    private View emptyPlace;

    private RadioButton mAmericanRockerMode;
    private RadioButton mJapaneseRockerMode;
    private RadioButton mRockerSensorControlOpen;
    private RadioButton mRockerSensorControlClose;

    private TextView mWaypointDefaultHeightText;
    private ImageView mWaypointDefaultHeightReduce;
    private SeekBar mWaypointDefaultHeightSeekbar;
    private ImageView mWaypointDefaultHeightAdd;
    private TextView mWaypointSpeedText;
    private ImageView mWaypointSpeedReduce;
    private SeekBar mWaypointSpeedSeekbar;
    private ImageView mWaypointSpeedAdd;
    private TextView mWaypointStayTimeText;
    private ImageView mWaypointStayTimeReduce;
    private SeekBar mWaypointStayTimeSeekbar;
    private ImageView mWaypointStayTimeAdd;
    private TextView mResetWaypointParams;

    private RadioButton mDroneAlwaysInTheCenterOpen;
    private RadioButton mDroneAlwaysInTheCenterClose;
    private RadioButton mManuallyCalibrateMapLocationsOpen;
    private RadioButton mManuallyCalibrateMapLocationsClose;
    private RadioButton mMapTypeStandard;
    private RadioButton mMapTypeSatellite;
    private RadioButton mMapTypeHybrid;

    private RadioButton mStandardDefinition;
    private RadioButton mHighDefinition;

    private TextView mCalibratedAcceleration;
    private TextView mCalibratedMagnetometer;

    private ImageView mPopupWindowsClose;

    private View mContentController;
    private View mContentWaypointParams;
    private View mContentMap;
    private View mContentOthers;

    private SettingCallback settingCallback;

    /**
     * Time of the previous tap on emptyPlace in epoch milliseconds; it starts at 0, so the first
     * tap always counts as a slow tap.
     */
    private long lastClickTime;
    /**
     * Quick taps after the first in the current run; it is reset to 0 by a slow tap or once the
     * callback fires.
     */
    private int clickCount;

    private final Context context;

    /**
     * Inflates the layout and wires the widgets before sizing the window, so init can already fire
     * seekbar listeners that write to Constants. The width uses the display width in pixels: a
     * 1080 px wide display gives 0.8 × 1080 = 864 px. The height wraps the content.
     */
    public SettingPopupWindows(Context context) {
        super(context);
        this.context=context;

        View view= LayoutInflater.from(context).inflate(R.layout.popup_windows_setting,null);
        setContentView(view);
        init(view);

        //PopupWindow的宽度设置
        WindowManager windowManager= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        float popupWidth=(4.0f/5)*dm.widthPixels;
        setWidth((int)popupWidth);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.pop_animation);
    }

    private void init(View view){
        mPopupWindowsSettingsController= (RadioButton) view.findViewById(R.id.popup_windows_settings_controller);
        // Checked before its listener is attached, so the default tab choice does not run
        // onCheckedChanged during construction.
        mPopupWindowsSettingsController.setChecked(true);
        mPopupWindowsSettingsController.setOnCheckedChangeListener(this);
        mPopupWindowsSettingsWaypoint= (RadioButton) view.findViewById(R.id.popup_windows_settings_waypoint);
        mPopupWindowsSettingsWaypoint.setOnCheckedChangeListener(this);
        mPopupWindowsSettingsMap= (RadioButton) view.findViewById(R.id.popup_windows_settings_map);
        mPopupWindowsSettingsMap.setOnCheckedChangeListener(this);
        mPopupWindowsSettingsOthers= (RadioButton) view.findViewById(R.id.popup_windows_settings_others);
        mPopupWindowsSettingsOthers.setOnCheckedChangeListener(this);

        mAmericanRockerMode= (RadioButton) view.findViewById(R.id.american_rocker_mode);
        mJapaneseRockerMode= (RadioButton) view.findViewById(R.id.japanese_rocker_mode);
        emptyPlace=view.findViewById(R.id.empty_place);
        emptyPlace.setOnClickListener(this);

        // Only the Japanese button is set from the stored flag, and its listener is attached
        // afterwards, so restoring the flag does not call back or write it again. Its checked
        // state alone, true or false, is what onCheckedChanged reports and stores.
        if(Constants.getIsRightHandMode(context)){
            mJapaneseRockerMode.setChecked(true);
        }
        mJapaneseRockerMode.setOnCheckedChangeListener(this);
        mRockerSensorControlOpen= (RadioButton) view.findViewById(R.id.rocker_sensor_control_open);
        // Same pattern as the hand mode: restore first, then listen, so a stored true is not
        // echoed to the callback.
        if(Constants.getIsGravitySensorControlMode(context)){
            mRockerSensorControlOpen.setChecked(true);
        }
        mRockerSensorControlOpen.setOnCheckedChangeListener(this);
        mRockerSensorControlClose= (RadioButton) view.findViewById(R.id.rocker_sensor_control_close);
        mWaypointDefaultHeightText= (TextView) view.findViewById(R.id.waypoint_default_height_text);
        mWaypointDefaultHeightReduce= (ImageView) view.findViewById(R.id.waypoint_default_height_reduce);
        mWaypointDefaultHeightReduce.setOnClickListener(this);
        mWaypointDefaultHeightSeekbar= (SeekBar) view.findViewById(R.id.waypoint_default_height_seekbar);
        mWaypointDefaultHeightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by 5, so progress 0 means altitude 5 and a stored altitude of
                // 25 corresponds to progress 20. Every progress change, including ones from the
                // plus/minus buttons and reset, is saved right away.
                int altitude = progress + 5;
                mWaypointDefaultHeightText.setText(String.valueOf(altitude));
                Constants.setWayPointDefaultAltitude(context, altitude);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Runs after the listener is attached, so restoring the stored altitude goes through the
        // same display-and-save path as a user move. The minus 5 undoes the offset used in
        // onProgressChanged.
        mWaypointDefaultHeightSeekbar.setProgress(Constants.getWayPointDefaultAltitude(context)-5);

        mWaypointDefaultHeightAdd= (ImageView) view.findViewById(R.id.waypoint_default_height_add);
        mWaypointDefaultHeightAdd.setOnClickListener(this);
        mWaypointSpeedText= (TextView) view.findViewById(R.id.waypoint_speed_text);
        mWaypointSpeedReduce= (ImageView) view.findViewById(R.id.waypoint_speed_reduce);
        mWaypointSpeedReduce.setOnClickListener(this);
        mWaypointSpeedSeekbar= (SeekBar) view.findViewById(R.id.waypoint_speed_seekbar);
        mWaypointSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by 1, so progress 0 is speed 1 and a stored speed of 8 is
                // progress 7.
                int speed = progress + 1;
                mWaypointSpeedText.setText(String.valueOf(speed));
                Constants.setWayPointSpeed(context, speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Minus 1 undoes the speed offset; restoring goes through the listener above.
        mWaypointSpeedSeekbar.setProgress(Constants.getWayPointSpeed(context)-1);
        mWaypointSpeedAdd= (ImageView) view.findViewById(R.id.waypoint_speed_add);
        mWaypointSpeedAdd.setOnClickListener(this);
        mWaypointStayTimeText= (TextView) view.findViewById(R.id.waypoint_stay_time_text);
        mWaypointStayTimeReduce= (ImageView) view.findViewById(R.id.waypoint_stay_time_reduce);
        mWaypointStayTimeReduce.setOnClickListener(this);
        mWaypointStayTimeSeekbar= (SeekBar) view.findViewById(R.id.waypoint_stay_time_seekbar);
        mWaypointStayTimeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stay time has no offset: the progress value is shown and stored as is.
                mWaypointStayTimeText.setText(String.valueOf(progress));
                Constants.setWayPointStayTime(context, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // No offset is subtracted because stay time maps one to one onto progress.
        mWaypointStayTimeSeekbar.setProgress(Constants.getWayPointStayTime(context));
        mWaypointStayTimeAdd= (ImageView) view.findViewById(R.id.waypoint_stay_time_add);
        mWaypointStayTimeAdd.setOnClickListener(this);
        mResetWaypointParams= (TextView) view.findViewById(R.id.reset_waypoint_params);
        mResetWaypointParams.setOnClickListener(this);

        mDroneAlwaysInTheCenterOpen= (RadioButton) view.findViewById(R.id.drone_always_in_the_center_open);
        mDroneAlwaysInTheCenterClose= (RadioButton) view.findViewById(R.id.drone_always_in_the_center_close);
        mManuallyCalibrateMapLocationsOpen= (RadioButton) view.findViewById(R.id.manually_calibrate_map_locations_open);
        mManuallyCalibrateMapLocationsClose= (RadioButton) view.findViewById(R.id.manually_calibrate_map_locations_close);
        mMapTypeStandard= (RadioButton) view.findViewById(R.id.map_type_standard);
        mMapTypeStandard.setOnCheckedChangeListener(this);
        mMapTypeSatellite= (RadioButton) view.findViewById(R.id.map_type_satellite);
        mMapTypeSatellite.setOnCheckedChangeListener(this);
        mMapTypeHybrid= (RadioButton) view.findViewById(R.id.map_type_hybrid);
        mMapTypeHybrid.setOnCheckedChangeListener(this);

        mStandardDefinition= (RadioButton) view.findViewById(R.id.standard_definition);
        mHighDefinition= (RadioButton) view.findViewById(R.id.high_definition);
        // Restored before the listener is attached, as with the other persisted toggles.
        if(Constants.getIsHighResolutionPreview(context)){
            mHighDefinition.setChecked(true);
        }
        mHighDefinition.setOnCheckedChangeListener(this);

        mCalibratedAcceleration= (TextView) view.findViewById(R.id.calibrated_acceleration);
        mCalibratedAcceleration.setOnClickListener(this);
        mCalibratedMagnetometer= (TextView) view.findViewById(R.id.calibrated_magnetometer);
        mCalibratedMagnetometer.setOnClickListener(this);

        mPopupWindowsClose= (ImageView) view.findViewById(R.id.popup_windows_close);
        mPopupWindowsClose.setOnClickListener(this);

        mContentController=view.findViewById(R.id.content_controller);
        mContentWaypointParams=view.findViewById(R.id.content_waypoint_parameters);
        mContentMap=view.findViewById(R.id.content_map);
        mContentOthers=view.findViewById(R.id.content_others);
    }

    /**
     * The first switch handles the three persisted toggles on both check and uncheck. For each it
     * notifies the callback, when one is set, before storing the new value. Tab and map-type
     * buttons only act when they become checked, so the early return skips the unchecked half of
     * each radio change.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id=buttonView.getId();
        switch (id){
            case R.id.high_definition:
                if(settingCallback !=null){
                    settingCallback.onHighResolution(isChecked);
                }
                Constants.setIsHighResolutionPreview(context,isChecked);
                break;
            case R.id.rocker_sensor_control_open:
                if(settingCallback !=null){
                    settingCallback.onSensorControlMode(isChecked);
                }
                Constants.setIsGravitySensorControlMode(context,isChecked);
                break;
            case R.id.japanese_rocker_mode:
                if(settingCallback !=null){
                    settingCallback.onRightHandMode(isChecked);
                }
                Constants.setIsRightHandMode(context,isChecked);
                break;
        }

        // Each radio change also fires for the button losing its check; returning here keeps a tab
        // switch from being handled twice.
        if(!isChecked){
            return;
        }

        id = buttonView.getId();
        switch (id){
            case R.id.popup_windows_settings_map:
                // Every tab case hides all four panels first, so exactly one panel is visible
                // after any tab change.
                hideAllContent();
                mContentMap.setVisibility(View.VISIBLE);
                break;
            case R.id.popup_windows_settings_waypoint:
                hideAllContent();
                mContentWaypointParams.setVisibility(View.VISIBLE);
                break;
            // Map type is only reported to the callback with the integer code in each case. It is
            // not stored here, so the popup does not restore it on the next construction.
            case R.id.map_type_standard:
                if(settingCallback !=null){
                    settingCallback.onMapType(1);
                }

                break;
            case R.id.map_type_satellite:
                if(settingCallback !=null){
                    settingCallback.onMapType(2);
                }

                break;
            case R.id.map_type_hybrid:
                if(settingCallback !=null){
                    settingCallback.onMapType(4);
                }

                break;
            case R.id.popup_windows_settings_controller:
                hideAllContent();
                mContentController.setVisibility(View.VISIBLE);
                break;
            case R.id.popup_windows_settings_others:
                hideAllContent();
                mContentOthers.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden panel's layout space, so the wrapped popup
     * height does not follow the selected tab.
     */
    private void hideAllContent() {
        mContentController.setVisibility(View.INVISIBLE);
        mContentWaypointParams.setVisibility(View.INVISIBLE);
        mContentMap.setVisibility(View.INVISIBLE);
        mContentOthers.setVisibility(View.INVISIBLE);
    }

    /**
     * The plus and minus buttons only move a seekbar by one step. The seekbar listener then
     * updates the text and stores the value. SeekBar clamps progress to its own range, so minus at
     * 0 stays at 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.calibrated_acceleration:// 加速度校准
                if(settingCallback != null){
                    settingCallback.onAccelerationCalibration();
                }
                break;
            case R.id.calibrated_magnetometer: // 指南针校准
                if(settingCallback != null){
                    settingCallback.onCompassCalibration();
                }
                break;
            case R.id.waypoint_default_height_add: // 航点默认高度增加
                mWaypointDefaultHeightSeekbar.setProgress(mWaypointDefaultHeightSeekbar.getProgress()+1);
                break;
            case R.id.waypoint_default_height_reduce:
                mWaypointDefaultHeightSeekbar.setProgress(mWaypointDefaultHeightSeekbar.getProgress()-1);
                break;
            case R.id.waypoint_speed_add:
                mWaypointSpeedSeekbar.setProgress(mWaypointSpeedSeekbar.getProgress()+1);
                break;
            case R.id.waypoint_speed_reduce:
                mWaypointSpeedSeekbar.setProgress(mWaypointSpeedSeekbar.getProgress()-1);
                break;
            case R.id.waypoint_stay_time_add:
                mWaypointStayTimeSeekbar.setProgress(mWaypointStayTimeSeekbar.getProgress()+1);
                break;
            case R.id.waypoint_stay_time_reduce:
                mWaypointStayTimeSeekbar.setProgress(mWaypointStayTimeSeekbar.getProgress()-1);
                break;
            // Counts taps spaced under 1000 ms apart. Trace with quick taps: tap 1 (slow) sets the
            // count to 0, tap 2 sets 1, tap 3 sets 2, tap 4 sets 3, and tap 5 sets 4, which fires
            // onClickEmptyPlace5Times and resets the count. A gap of 1000 ms or more restarts the
            // run from 0.
            case R.id.empty_place:
                long curClickTime = System.currentTimeMillis();
                if (curClickTime - lastClickTime < 1000) {
                    clickCount++;
                    if (clickCount == 4) {
                        if (settingCallback != null) {
                            settingCallback.onClickEmptyPlace5Times();
                        }
                        clickCount = 0;
                    }
                } else {
                    clickCount = 0;
                }
                // Updated on every tap, so the 1000 ms window is measured from the previous tap,
                // not from the first tap of the run.
                lastClickTime = curClickTime;
                break;
            case R.id.reset_waypoint_params:
                // These progress values go through the listeners, which gives altitude 0+5=5, stay
                // time 1 and speed 0+1=1, all stored in Constants.
                mWaypointDefaultHeightSeekbar.setProgress(0);
                mWaypointStayTimeSeekbar.setProgress(1);
                mWaypointSpeedSeekbar.setProgress(0);
                break;
            case R.id.popup_windows_close:
                dismiss();
                break;
        }
    }

    /**
     * May be called at any time; a null argument just stops notifications, because every call site
     * checks for null.
     */
    public void setSettingCallback(SettingCallback settingCallback) {
        this.settingCallback = settingCallback;
    }

    /**
     * Host-side hooks. onClickEmptyPlace5Times fires on the fifth tap of a quick run on
     * emptyPlace. onMapType receives the code chosen in onCheckedChanged.
     */
    public interface SettingCallback{
        public void onRightHandMode(boolean isRightHand);

        public void onSensorControlMode(boolean enable);

        public void onHighResolution(boolean enable);

        public void onAccelerationCalibration();

        public void onCompassCalibration();

        public void onMapType(int mapType);

        public void onClickEmptyPlace5Times();
    }
}
