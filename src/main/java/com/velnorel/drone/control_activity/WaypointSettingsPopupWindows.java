/*
 * Shows a small popup for one waypoint: a caller-supplied label plus an altitude seekbar. Altitude
 * is the seekbar progress plus 5. It is shown as the localized altitude label, the value and "m",
 * and passed to an optional SettingCalback. Nothing is stored here; callers set the starting
 * progress and read changes only through the callback.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.drone.R;

/*
    航点设置PopUpWindow
 */
public class WaypointSettingsPopupWindows extends PopupWindow{

    private TextView mWaypointAltitudeId;
    private TextView mWaypointAltitudeContent;
    private SeekBar mWaypointAltitudeSeekbar;

    private final Context context;

    /**
     * Null until setWaypointSettingCallback is called; progress changes before then only update
     * the text.
     */
    private SettingCalback settingCallback;

    public interface SettingCalback{
        public void onAltitude(int altitude);
    }


    /**
     * Both dimensions wrap the content, and outside touches are enabled on the window.
     */
    public WaypointSettingsPopupWindows(Context context) {
        super(context);
        this.context=context;
        View view= LayoutInflater.from(context).inflate(R.layout.popup_windows_waypoint_settings,null);
        setContentView(view);
        init(view);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        setOutsideTouchable(true);
    }

    private void init(View view){
        mWaypointAltitudeId= (TextView) view.findViewById(R.id.waypoint_altitude_id);
        mWaypointAltitudeContent= (TextView) view.findViewById(R.id.waypoint_altitude_content);
        mWaypointAltitudeSeekbar= (SeekBar) view.findViewById(R.id.waypoint_altitude_seekbar);
        mWaypointAltitudeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 15 shows the altitude string followed by "20m" and reports 20. The text
                // and the callback use the same progress+5 value.
                mWaypointAltitudeContent.setText(context.getString(R.string.altitude)+(progress+5)+"m");
                if(settingCallback !=null){
                    settingCallback.onAltitude(progress+5);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setWaypointAltitudeId(String content){
        mWaypointAltitudeId.setText(content);
    }

    /**
     * Takes raw seekbar progress, not altitude: to show 20 m pass 15. The listener then updates
     * the text and calls the callback, if one is set.
     */
    public void setWaypointAltitudeValue(int progress){
        mWaypointAltitudeSeekbar.setProgress(progress);
    }

    public void setWaypointSettingCallback(SettingCalback settingCallback){
        this.settingCallback=settingCallback;
    }
}
