// Stand-in for the drone_rocker library's ControlListener: what ControlPanel reports.
package com.guanxukeji.drone_rocker;

public interface ControlListener {
    /** Sticks in -100..100 (+ = right, climb, forward); yaw1 and aileron are yaw and roll as ints; slides -100..100; tilt in degrees. */
    void onRockerAction(float yaw, float accelerator, int yaw1, int aileron, float roll, float pitch,
                        int slideLeft, int slideMiddle, int slideRight, int deviceTiltValue);

    /** x: length of the slid step; slidePoints: its vector (x, y, screen pixels, y down); avg of the track's points. */
    void onReplayTrackAction(float x, float[] slidePoints, int avgX, int avgY, int slidePointsSize, int lastSlidePointsIndex);

    void onReplayTrackActionCancel();
}
