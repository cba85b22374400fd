/*
 * Shows a panel of text fields for drone readings: firmware, gyro, level, compass, GPS, attitude,
 * temperature, barometer, distance, battery and interference values. It sets no values itself.
 * Callers fetch each TextView through its getter and write the text, and the same views keep that
 * text across later showings. The back button is the only control wired here, and it dismisses the
 * popup.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnorel.drone.R;

public class DroneStatusPopupWindows extends PopupWindow {

    /**
     * Stored by the constructor; none of the shown methods read it.
     */
    private final Context context;

    // Firmware data
    private TextView mFirmwareDate;

    // Gyro
    private TextView mGyroX;
    private TextView mGyroY;
    private TextView mGyroZ;

    // Level
    private TextView mLevelX;
    private TextView mLevelY;
    private TextView mLevelZ;

    // Compass
    private TextView mCompassX;
    private TextView mCompassY;
    private TextView mCompassZ;

    // GPS
    private TextView mSatelliteNum;
    private TextView mPosition;
    private TextView mAccuracy;

    // Attitude (Roll, Pitch, Yaw)
    private TextView mRoll;
    private TextView mPitch;
    private TextView mYaw;

    // Status
    private TextView mTemperature;
    private TextView mBarometer;
    private TextView mDistance;
    private TextView mBatteryVoltage;
    private TextView mMagInterference;
    private TextView mBattery01;
    private TextView mBattery02;
    private TextView mInitException;

    /**
     * The only view with a listener, and it has no getter, so callers cannot swap its behaviour.
     */
    private TextView mBackBtn;

    public DroneStatusPopupWindows(Context context) {
        super(context);
        this.context = context;

        // Inflated with no parent, so the layout's root size attributes are ignored; the size is
        // set explicitly below.
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_windows_drone_status, null);
        setContentView(contentView);

        initView(contentView);

        // Full width, with a fixed height of 600 pixels; PopupWindow sizes are in pixels, so the
        // physical height changes with screen density.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(600);
        // Allows the panel to extend beyond the screen edges.
        setClippingEnabled(false);
        setBackgroundDrawable(null);
        // The window is never made focusable, so the back key does not reach it and the back
        // button is the way to close it.
        setOutsideTouchable(true);
    }

    /**
     * Each lookup assumes the id exists in the layout; a missing id leaves that field null until a
     * caller uses it, except the back button, which would fail here at once.
     */
    private void initView(View contentView) {
        mFirmwareDate = contentView.findViewById(R.id.firmware_data);
        mGyroX = contentView.findViewById(R.id.gyro_x);
        mGyroY = contentView.findViewById(R.id.gyro_y);
        mGyroZ = contentView.findViewById(R.id.gyro_z);
        mLevelX = contentView.findViewById(R.id.level_x);
        mLevelY = contentView.findViewById(R.id.level_y);
        mLevelZ = contentView.findViewById(R.id.level_z);
        mCompassX = contentView.findViewById(R.id.compass_x);
        mCompassY = contentView.findViewById(R.id.compass_y);
        mCompassZ = contentView.findViewById(R.id.compass_z);
        mSatelliteNum = contentView.findViewById(R.id.satellite_num);
        mPosition = contentView.findViewById(R.id.position);
        mAccuracy = contentView.findViewById(R.id.accuracy);
        mRoll = contentView.findViewById(R.id.roll);
        mPitch = contentView.findViewById(R.id.pitch);
        mYaw = contentView.findViewById(R.id.yaw);
        mTemperature = contentView.findViewById(R.id.temperature);
        mBarometer = contentView.findViewById(R.id.barometer);
        mDistance = contentView.findViewById(R.id.distance);
        mBatteryVoltage = contentView.findViewById(R.id.battery_voltage);
        mMagInterference = contentView.findViewById(R.id.mag_interference);
        mBattery01 = contentView.findViewById(R.id.battery_01);
        mBattery02 = contentView.findViewById(R.id.battery_02);
        mInitException = contentView.findViewById(R.id.init_exception);
        mBackBtn = contentView.findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Getters return the live views, so writes must happen on the UI thread like any other view
     * update.
     */
    public TextView getmGyroX() {
        return mGyroX;
    }

    public TextView getmGyroY() {
        return mGyroY;
    }

    public TextView getmGyroZ() {
        return mGyroZ;
    }

    public TextView getmLevelX() {
        return mLevelX;
    }

    public TextView getmLevelY() {
        return mLevelY;
    }

    public TextView getmLevelZ() {
        return mLevelZ;
    }

    public TextView getmCompassX() {
        return mCompassX;
    }

    public TextView getmCompassY() {
        return mCompassY;
    }

    public TextView getmCompassZ() {
        return mCompassZ;
    }

    public TextView getmSatelliteNum() {
        return mSatelliteNum;
    }

    public TextView getmPosition() {
        return mPosition;
    }

    public TextView getmAccuracy() {
        return mAccuracy;
    }

    public TextView getmRoll() {
        return mRoll;
    }

    public TextView getmPitch() {
        return mPitch;
    }

    public TextView getmYaw() {
        return mYaw;
    }

    /**
     * Values written here stay until overwritten, because the popup keeps the same views between
     * showings.
     */
    public TextView getmTemperature() {
        return mTemperature;
    }

    public TextView getmBarometer() {
        return mBarometer;
    }

    public TextView getmDistance() {
        return mDistance;
    }

    public TextView getmBatteryVoltage() {
        return mBatteryVoltage;
    }

    public TextView getmMagInterference() {
        return mMagInterference;
    }

    public TextView getmBattery01() {
        return mBattery01;
    }

    public TextView getmBattery02() {
        return mBattery02;
    }

    /**
     * A field that is never written keeps whatever text it was inflated with.
     */
    public TextView getmInitException() {
        return mInitException;
    }

    public TextView getmFirmwareDate() {
        return mFirmwareDate;
    }
}
