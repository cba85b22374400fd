/*
 * Checks, without any drone, that the app's resources and the popups built straight from a Context
 * fit together: two arrays read side by side, the views each popup looks up, and the default and
 * toggled states of the settings popup. Each test builds its own popups from the Robolectric
 * application, so tests share nothing except settings stored through Constants.
 */
package com.velnorel.drone;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnorel.drone.control_activity.DroneStatusPopupWindows;
import com.velnorel.drone.control_activity.FlightCommandConfirmationPopupWindows;
import com.velnorel.drone.control_activity.SettingPopupWindows;
import com.velnorel.drone.control_activity.WaypointSettingsPopupWindows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The Robolectric application context. The popups are constructed from it directly, with no
     * activity behind them.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notificationTextsAndLevelsPairUpForEveryIndexTheFlightScreenUses() {
        String[] texts = context.getResources().getStringArray(R.array.notification);
        int[] levels = context.getResources().getIntArray(R.array.notification_drawable_level);
        // The text and level arrays are read together by the same index, so both must hold exactly
        // 22 entries. Adding a notification text means adding its level too.
        assertEquals(22, texts.length);
        assertEquals(22, levels.length);
        // Every level must lie in 0..2 inclusive, so a value of 3 or -1 fails here.
        for (int level : levels) assertTrue(level >= 0 && level <= 2);
    }

    @Test
    public void popupsFindTheirViews() {
        DroneStatusPopupWindows status = new DroneStatusPopupWindows(context);
        assertNotNull(status.getmInitException());
        assertNotNull(status.getmFirmwareDate());
        // The firmware date view starts GONE, so it takes no space until something makes it
        // visible.
        assertEquals(View.GONE, status.getmFirmwareDate().getVisibility());

        FlightCommandConfirmationPopupWindows confirm = new FlightCommandConfirmationPopupWindows(context);
        confirm.setCommandType(FlightCommandConfirmationPopupWindows.CMD_LANDING);
        View content = confirm.getContentView();
        assertEquals(context.getString(R.string.popup_windows_flight_command_confirm_landing_title),
                ((TextView) content.findViewById(R.id.confirm_title)).getText().toString());
        // The slide-to-confirm bar runs from 0 to 100. ControlActivityFlightTest sets progress 100
        // to stand for a full slide.
        assertEquals(100, ((SeekBar) content.findViewById(R.id.confirm_seek_bar)).getMax());
        // The thumb view and the seek bar must share one parent view.
        assertEquals(content.findViewById(R.id.confirm_seek_bar).getParent(),
                content.findViewById(R.id.confirm_seek_bar_thumb).getParent());

        WaypointSettingsPopupWindows waypoint = new WaypointSettingsPopupWindows(context);
        waypoint.setWaypointAltitudeValue(10);
        // Passing 10 shows "15m", so the text is not the raw value passed in. It is the altitude
        // label followed directly by the number and "m".
        assertEquals(context.getString(R.string.altitude) + "15m", ((TextView) waypoint.getContentView()
                .findViewById(R.id.waypoint_altitude_content)).getText().toString());
    }

    @Test
    public void settingsTabsAndChoicesAreRadioGroups() {
        SettingPopupWindows settings = new SettingPopupWindows(context);
        View v = settings.getContentView();
        // The controller tab's content shows by default. The waypoint content is INVISIBLE, not
        // GONE, so it stays laid out while hidden.
        assertEquals(View.VISIBLE, v.findViewById(R.id.content_controller).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.content_waypoint_parameters).getVisibility());
        assertTrue(((RadioButton) v.findViewById(R.id.american_rocker_mode)).isChecked());
        assertTrue(((RadioButton) v.findViewById(R.id.standard_definition)).isChecked());
        // The default waypoint height reads "5".
        assertEquals("5", ((TextView) v.findViewById(R.id.waypoint_default_height_text)).getText().toString());

        // The click on the waypoint tab unchecks the controller tab only if both buttons sit in
        // one RadioGroup.
        v.findViewById(R.id.popup_windows_settings_waypoint).performClick();
        assertFalse(((RadioButton) v.findViewById(R.id.popup_windows_settings_controller)).isChecked());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.content_controller).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.content_waypoint_parameters).getVisibility());

        // Only the Japanese button has a listener: choosing American must uncheck it through the group.
        v.findViewById(R.id.japanese_rocker_mode).performClick();
        // Choosing the Japanese button stores right-hand mode as true.
        assertTrue(Constants.getIsRightHandMode(context));
        v.findViewById(R.id.american_rocker_mode).performClick();
        assertFalse(Constants.getIsRightHandMode(context));
        v.findViewById(R.id.high_definition).performClick();
        // Going to high definition and back to standard must leave the high-resolution preview
        // setting false.
        v.findViewById(R.id.standard_definition).performClick();
        assertFalse(Constants.getIsHighResolutionPreview(context));
    }
}
