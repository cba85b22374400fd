/*
 * A slide-to-confirm popup for four flight commands. setCommandType picks the title and message
 * strings for one command, and should be called before the window is shown. While the seek bar is
 * dragged, a separate thumb image follows its progress. Releasing at 98 or more calls the confirm
 * callback and dismisses the window, and every release resets the bar to zero. The cancel text
 * dismisses without calling the callback.
 */
package com.velnorel.drone.control_activity;

import android.app.ActionBar;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.drone.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FlightCommandConfirmationPopupWindows extends PopupWindow {

    /**
     * These values are compared only for equality in setCommandType; they carry no other meaning
     * here.
     */
    public static final int CMD_FLYBACK = 301;
    public static final int CMD_LANDING = 365;
    public static final int CMD_TAKEOFF = 643;
    public static final int CMD_FLYAWAY = 368;

    /**
     * Only documents which int parameters hold command codes; any int still compiles, and an
     * unrecognised one leaves the texts unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommmandType {}

    /**
     * Kept so the caller can read, from getCmdType, which command a confirmation was for, since
     * onConfirm takes no arguments.
     */
    @CommmandType
    private int cmdType;

    private final Context context;

    private TextView mConfirmTitle;
    private TextView mConfirmContent;
    private SeekBar mConfirmSeekBar;
    private ImageView mConfirmSeekBarThumb;
    private TextView mConfirmCancel;

    private OnConfirmCallback confirmCallback;

    public FlightCommandConfirmationPopupWindows(Context context) {
        super(context);
        this.context = context;

        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_windows_flight_command_confirm, null);
        setContentView(contentView);

        init(contentView);

        setOutsideTouchable(true);
        setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        // The popup wraps its content and uses the pop animation style for showing and hiding.
        setAnimationStyle(R.style.pop_animation);
    }

    private void init(View contentView) {
        mConfirmTitle = contentView.findViewById(R.id.confirm_title);
        mConfirmContent = contentView.findViewById(R.id.confirm_content);
        mConfirmSeekBar = contentView.findViewById(R.id.confirm_seek_bar);
        mConfirmSeekBarThumb = contentView.findViewById(R.id.confirm_seek_bar_thumb);

        mConfirmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keep the thumb image centred on the progress position, clamped to the bar's ends
                float x = seekBar.getX() + (seekBar.getWidth() * progress) / seekBar.getMax() - mConfirmSeekBarThumb.getWidth() / 2;
                // Example: a bar 400 wide with max 100 and a thumb 60 wide gives 200 at progress
                // 50 and x = barX + 170. At progress 5 the offset is 20, below the half-width of
                // 30, so x = barX. At progress 95 the offset is 380, above 370, so x = barX + 340.
                // All the divisions here are integer divisions.
                if ((seekBar.getWidth() * progress) / seekBar.getMax() < mConfirmSeekBarThumb.getWidth() / 2) {
                    x = seekBar.getX();
                } else if ((seekBar.getWidth() * progress) / seekBar.getMax() > seekBar.getWidth() - (mConfirmSeekBarThumb.getWidth() / 2)) {
                    x = seekBar.getX() + (seekBar.getWidth() - mConfirmSeekBarThumb.getWidth());
                }
                mConfirmSeekBarThumb.setX(x);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold is in progress units; with a max of 100 the drag must end in the
                // last two percent.
                if (mConfirmSeekBar.getProgress() >= 98) {
                    if (confirmCallback != null)
                        confirmCallback.onConfirm();
                    // The callback runs before the dismiss, while the window is still showing.
                    dismiss();
                }
                // Runs on every release, including after a confirmation; this calls
                // onProgressChanged again, so the thumb image returns to the start for the next
                // showing.
                mConfirmSeekBar.setProgress(0);
            }
        });

        mConfirmCancel = contentView.findViewById(R.id.confirm_cancel);
        mConfirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setConfirmCallback(OnConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    /**
     * Strings are read from resources on each call; the code is stored even when it matches none
     * of the four constants.
     */
    public void setCommandType(@CommmandType int commandType) {
        this.cmdType = commandType;
        if (commandType == CMD_FLYBACK) {
            mConfirmTitle.setText(context.getString(R.string.popup_windows_flight_command_confirm_flyback_title));
            mConfirmContent.setText(context.getString(R.string.popup_windows_flight_command_confirm_flyback_content));
        } else if (commandType == CMD_LANDING) {
            mConfirmTitle.setText(context.getString(R.string.popup_windows_flight_command_confirm_landing_title));
            mConfirmContent.setText(context.getString(R.string.popup_windows_flight_command_confirm_landing_content));
        } else if (commandType == CMD_TAKEOFF) {
            mConfirmTitle.setText(context.getString(R.string.popup_windows_flight_command_confirm_takeoff_title));
            mConfirmContent.setText(context.getString(R.string.popup_windows_flight_command_confirm_takeoff_content));
        } else if (commandType == CMD_FLYAWAY) {
            mConfirmTitle.setText(context.getString(R.string.popup_windows_flight_command_confirm_flyaway_title));
            mConfirmContent.setText(context.getString(R.string.popup_windows_flight_command_confirm_flyaway_content));
        }
    }

    @CommmandType
    public int getCmdType() {
        return cmdType;
    }

    public interface OnConfirmCallback {
        void onConfirm();
    }
}
