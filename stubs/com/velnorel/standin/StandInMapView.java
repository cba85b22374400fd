// Stand-in for the rendering side of the two map SDKs (AMap's TextureMapView and Google's MapView extend it): no tiles,
// no renderer. Markers and polylines are kept in memory and drawn as dots and lines on a plain background, projected
// linearly around the camera; a drag pans, a tap reports the marker under it or the map's position.
package com.velnorel.standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StandInMapView extends View {
    /** A marker (one point) or a polyline: points are latitude, longitude pairs. */
    public class Item {
        public final boolean line;
        public final Object owner;
        public double[] points;
        public float rotation;
        public String title;

        Item(boolean line, Object owner, double[] points, String title) {
            this.line = line;
            this.owner = owner;
            this.points = points;
            this.title = title;
        }

        public void changed() {
            invalidate();
        }

        public void remove() {
            items.remove(this);
            invalidate();
        }
    }

    public final List<Item> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public double lat, lng;
    public float zoom = 10;
    public int mapType = 1;
    private boolean resumed, dragging;
    private float downX, downY, lastX, lastY;

    public StandInMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStrokeWidth(4);
        paint.setTextSize(28);
    }

    public Item add(boolean line, Object owner, double[] points, String title) {
        Item item = new Item(line, owner, points, title);
        items.add(item);
        invalidate();
        return item;
    }

    public void moveCamera(double lat, double lng, float zoom) {
        this.lat = lat;
        this.lng = lng;
        this.zoom = Math.max(3, Math.min(20, zoom));
        invalidate();
    }

    /**
     * The saved state is ignored and nothing is set up here, unlike the SDKs' map views, which
     * need onCreate forwarded before the map can show.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        items.clear();
    }

    /** Told of a tap on the map away from the markers. */
    protected void onMapTap(double lat, double lng) {
    }

    protected void onItemTap(Item item) {
    }

    private float scale() { // pixels per degree
        return (float) (256 * Math.pow(2, zoom) / 360);
    }

    private float x(double lng) {
        return (float) (getWidth() / 2f + (lng - this.lng) * scale());
    }

    /**
     * Latitude is placed linearly, at the same pixels per degree as longitude, unlike the Web
     * Mercator projection both SDKs use, so away from the equator points sit closer together
     * vertically than on a real map.
     */
    private float y(double lat) {
        return (float) (getHeight() / 2f - (lat - this.lat) * scale());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!resumed) return;
        canvas.drawColor(mapType == 1 ? 0xFFE6E2D6 : 0xFF2E4A36);
        paint.setColor(mapType == 1 ? 0xFF303030 : 0xFFF0F0F0);
        for (Item item : items) {
            double[] p = item.points;
            for (int i = 2; item.line && i < p.length; i += 2) {
                canvas.drawLine(x(p[i - 1]), y(p[i - 2]), x(p[i + 1]), y(p[i]), paint);
            }
            if (item.line) continue;
            float x = x(p[1]), y = y(p[0]);
            canvas.drawCircle(x, y, 12, paint);
            if (item.rotation != 0) {
                double r = Math.toRadians(item.rotation);
                canvas.drawLine(x, y, x + 36 * (float) Math.sin(r), y - 36 * (float) Math.cos(r), paint);
            }
            if (item.title != null) canvas.drawText(item.title, x + 16, y - 16, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.hypot(x - downX, y - downY) > 20;
                if (dragging) {
                    moveCamera(lat + (y - lastY) / scale(), lng - (x - lastX) / scale(), zoom);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) tap(x, y);
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (!item.line && Math.hypot(x(item.points[1]) - x, y(item.points[0]) - y) < 30) {
                onItemTap(item);
                return;
            }
        }
        onMapTap(lat - (y - getHeight() / 2f) / scale(), lng + (x - getWidth() / 2f) / scale());
    }
}
