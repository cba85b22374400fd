// Stand-in for the drone_rocker library's ControlPanel: the on-screen twin-stick rocker, drawn as plain circles.
package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * Left stick: x yaw, y throttle (pitch in right-hand mode); right stick: x roll, y pitch (throttle in right-hand mode);
 * a track slides in the lower middle; the sliders lie on the edges and bottom middle while shown. Values -100..100.
 * A touch that starts anywhere else is left to the views beneath (e.g. the big map).
 */
public class ControlPanel extends View implements SensorEventListener {
    private static final int LEFT = 0, RIGHT = 1, TRACK = 2, SLIDER = 3; // SLIDER + 0, 1, 2: left, middle, right slider
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseIntArray roles = new SparseIntArray(); // pointer id -> what it moves
    private final PointF[] centres = {new PointF(), new PointF()};
    private final float[] sticks = new float[4]; // left x, left y, right x, right y
    private final int[] slides = new int[3];
    private final Path track = new Path();
    private final PointF trackLast = new PointF(), trackSum = new PointF();
    private int trackSize;
    private float radius;
    private boolean sliderVisible = true, movable, rightHand, tilt;
    private float[] tiltNeutral;
    private float tiltRoll, tiltPitch;
    private int tiltDegrees;
    private int[] simulated; // roll, pitch, yaw, throttle
    private ControlListener listener;
    private SensorEventListener sensorListener;
    private final Runnable simulate = new Runnable() {
        @Override
        public void run() {
            report();
            postDelayed(this, 50);
        }
    };

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
        paint.setColor(0x99FFFFFF);
    }

    public void setControlListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setRightHandMode(boolean rightHand) {
        this.rightHand = rightHand;
    }

    /** A stick's centre follows its first touch. */
    public void setRocketMovable(boolean movable) {
        this.movable = movable;
    }

    public void setSliderVisibility(int visibility) {
        sliderVisible = visibility == VISIBLE;
        invalidate();
    }

    /** Reports these values every 50 ms as if the sticks were held there, until cancelSimulateTouchRocker. */
    public void simulateTouchRocker(int roll, int pitch, int yaw, int throttle) {
        simulated = new int[]{roll, pitch, yaw, throttle};
        removeCallbacks(simulate);
        simulate.run();
    }

    public void cancelSimulateTouchRocker() {
        if (simulated == null) return;
        simulated = null;
        removeCallbacks(simulate);
        report();
    }

    /** Roll and pitch follow the phone's tilt from where it is held when turned on (30° = full stick). */
    public void turnOnTheAccelerometerController(boolean on, SensorEventListener sensorListener) {
        this.sensorListener = sensorListener;
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        tilt = on;
        tiltNeutral = null;
        tiltRoll = tiltPitch = tiltDegrees = 0;
        if (on) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        } else {
            report();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], right, up; // along the screen's right and up
        switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: right = -y; up = x; break;
            case Surface.ROTATION_180: right = -x; up = -y; break;
            case Surface.ROTATION_270: right = y; up = -x; break;
            default: right = x; up = y;
        }
        if (tiltNeutral == null) tiltNeutral = new float[]{right, up};
        right = (right - tiltNeutral[0]) / SensorManager.GRAVITY_EARTH;
        up = (up - tiltNeutral[1]) / SensorManager.GRAVITY_EARTH;
        // Right edge down reads less along the screen's right: roll right; top edge down: pitch forward.
        tiltRoll = Math.max(-100, Math.min(100, -right * 200));
        tiltPitch = Math.max(-100, Math.min(100, -up * 200));
        tiltDegrees = (int) Math.toDegrees(Math.asin(Math.min(1, Math.hypot(right, up))));
        if (sensorListener != null) sensorListener.onSensorChanged(event);
        report();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        radius = Math.min(w / 6f, h / 2f) * 0.7f;
        home(LEFT);
        home(RIGHT);
    }

    private void home(int stick) {
        centres[stick].set(getWidth() * (stick == LEFT ? 1 : 5) / 6f, getHeight() / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked(), index = e.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                float x = e.getX(index), y = e.getY(index), w = getWidth(), h = getHeight();
                int role = -1;
                if (sliderVisible && (x < w * 0.06f || x > w * 0.94f)) {
                    role = x < w / 2 ? SLIDER : SLIDER + 2;
                } else if (sliderVisible && y > h * 0.85f && Math.abs(x - w / 2) < w * 0.15f) {
                    role = SLIDER + 1;
                } else if (Math.hypot(x - w / 6, y - h / 2) < radius * 1.5f || Math.hypot(x - w * 5 / 6, y - h / 2) < radius * 1.5f) {
                    role = x < w / 2 ? LEFT : RIGHT;
                } else if (x > w / 3 && x < w * 2 / 3 && y > h * 2 / 3) {
                    role = TRACK;
                }
                if (role < 0) return action != MotionEvent.ACTION_DOWN;
                roles.put(e.getPointerId(index), role);
                if (role < TRACK && movable) centres[role].set(x, y);
                if (role == TRACK) {
                    track.reset();
                    track.moveTo(x, y);
                    trackLast.set(x, y);
                    trackSum.set(x, y);
                    trackSize = 1;
                }
                move(role, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    move(roles.get(e.getPointerId(i), -1), e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (action == MotionEvent.ACTION_CANCEL || i == index) {
                        release(roles.get(e.getPointerId(i), -1));
                        roles.delete(e.getPointerId(i));
                    }
                }
                break;
        }
        invalidate();
        return true;
    }

    private void move(int role, float x, float y) {
        if (role == LEFT || role == RIGHT) {
            float dx = x - centres[role].x, dy = centres[role].y - y, d = (float) Math.hypot(dx, dy);
            float k = (d > radius ? radius / d : 1) / radius * 100;
            sticks[role * 2] = dx * k;
            sticks[role * 2 + 1] = dy * k;
            report();
        } else if (role == TRACK) {
            float dx = x - trackLast.x, dy = y - trackLast.y, d = (float) Math.hypot(dx, dy);
            if (d < 10) return;
            track.lineTo(x, y);
            trackLast.set(x, y);
            trackSum.offset(x, y);
            trackSize++;
            if (listener != null) {
                listener.onReplayTrackAction(d, new float[]{dx, dy}, (int) (trackSum.x / trackSize),
                        (int) (trackSum.y / trackSize), trackSize, trackSize - 1);
            }
        } else if (role >= SLIDER) {
            float v = role == SLIDER + 1 ? (x - getWidth() / 2f) / (getWidth() * 0.15f) : (getHeight() / 2f - y) / (getHeight() * 0.35f);
            slides[role - SLIDER] = (int) (Math.max(-1, Math.min(1, v)) * 100);
            report();
        }
    }

    private void release(int role) {
        if (role == LEFT || role == RIGHT) {
            sticks[role * 2] = sticks[role * 2 + 1] = 0;
            home(role);
            report();
        } else if (role == TRACK) {
            track.reset();
            if (listener != null) listener.onReplayTrackActionCancel();
        }
    }

    private void report() {
        float yaw = sticks[0], roll = sticks[2];
        float throttle = rightHand ? sticks[3] : sticks[1], pitch = rightHand ? sticks[1] : sticks[3];
        if (tilt) {
            roll = tiltRoll;
            pitch = tiltPitch;
        }
        if (simulated != null) {
            roll = simulated[0];
            pitch = simulated[1];
            yaw = simulated[2];
            throttle = simulated[3];
        }
        if (listener != null) {
            listener.onRockerAction(yaw, throttle, (int) yaw, (int) roll, roll, pitch, slides[0], slides[1], slides[2], tiltDegrees);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int s = LEFT; s <= RIGHT; s++) {
            PointF c = centres[s];
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(c.x, c.y, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(c.x + sticks[s * 2] * radius / 100, c.y - sticks[s * 2 + 1] * radius / 100, radius / 3, paint);
        }
        float w = getWidth(), h = getHeight();
        for (int i = 0; sliderVisible && i < 3; i++) { // left, middle, right
            float x = w * (i == 0 ? 0.03f : 0.97f), y = h / 2 - slides[i] * h * 0.35f / 100;
            if (i == 1) canvas.drawLine(w * 0.35f, h * 0.92f, w * 0.65f, h * 0.92f, paint);
            else canvas.drawLine(x, h * 0.15f, x, h * 0.85f, paint);
            canvas.drawCircle(i == 1 ? w / 2 + slides[1] * w * 0.15f / 100 : x, i == 1 ? h * 0.92f : y, w * 0.015f, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(track, paint);
    }
}
