package com.velnorel.texturemapview.internal.holder;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.texturemapview.TextureMapView;

import java.util.List;

/**
 * Contract for a map holder; every position goes in and out as an android.location.Location.
 */
public interface BaseMapViewHolder {

    /**
     * Mutable holder with public fields and no validation; lat, lng and zoom are zero until set.
     */
    class CameraPosition {
        public double lat;
        public double lng;
        public float zoom;
    }

    /**
     * 设置地图类型
     *
     * @param type
     */
    void setMapType(int type);

    /**
     * 移动到指定的视野位置
     *
     * @param cameraPosition 视野位置
     */
    void moveToCameraPosition(CameraPosition cameraPosition);

    /**
     * 返回视野位置
     *
     * @return 视野位置
     */
    CameraPosition getCameraPosition();

    /**
     * 绘制轨迹
     *
     * @param locations 航线位置
     */
    void setDrawnTrajectoryGPSLocations(List<Location> locations);

    /**
     * 获取已经绘制轨迹的GPS坐标
     *
     * @return 已经绘制轨迹的GPS坐标
     */
    List<Location> getDrawnTrajectoryGPSLocations();

    /**
     * 是否打开轨迹绘制模式
     *
     * @param open  是否打开
     * @param clear 是否清除已经存在的航线
     */
    void openDrawTrajectoryMode(boolean open, boolean clear);

    /**
     * 获取GPS坐标
     *
     * @return GPS坐标
     */
    Location getGPSLocation();

    /**
     * 将视图移动到指定GPS位置
     *
     * @param gpsLocation GPS坐标点
     */
    void cameraMoveToGPSLocation(Location gpsLocation);

    /**
     * 清除包点
     */
    void clearAroundPoint();

    /**
     * 设置包点的GPS坐标
     *
     * @param location GPS坐标点
     */
    void setAroundPointGPSLocation(Location location);

    /**
     * 获取当前包点的GPS坐标
     *
     * @return 包点的GPS坐标
     */
    Location getAroundPointGPSLocation();

    /**
     * 更新飞行器位置
     *
     * @param location GPS坐标点
     */
    void updateDroneGPSLocation(Location location);

    /**
     * 更新返航点
     *
     * @param location GPS坐标点
     */
    void updateRTHLocation(Location location);

    /**
     * 开放添加包点模式
     *
     * @param open
     */
    void openAddAroundPointMode(boolean open);

    /**
     * 设置添加航点范围限制
     *
     * @param value
     */
    void setAddMarkerRangeLimit(int value);

    /**
     * 清除绘制的航线
     */
    void clearDrawTrajectory();

    void setOnClickListener(View.OnClickListener onClickListener);

    /**
     * 航点点击监听，返回航点坐标和序号
     *
     */
    interface OnMarkerClickListener {
        /**
         * Way-point and around-point clicks share this type, so index alone does not tell which
         * list the marker belongs to.
         */
        boolean onMarkerClick(Location location, int index);
    }

    void setOnWayPointMarkerClickListener(OnMarkerClickListener onMarkerClickListener);

    void setOnAroundPointMarkerClickListener(OnMarkerClickListener onMarkerClickListener);

    /**
     * 拦截添加航点事件的回调
     */
    interface OnInterceptAddPointCallback {
        boolean onInterceptAddPointEvent(MotionEvent motionEvent);
    }

    void setOnInterceptAddPointCallback(OnInterceptAddPointCallback interceptAddPointCallback);

    void setOnAddPointListener(TextureMapView.OnAddPointListener onAddPointListener);

    View getView();

    void onDestroy();
}
