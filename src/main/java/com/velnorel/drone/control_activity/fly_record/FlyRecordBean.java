/*
 * A plain bean for one telemetry sample. FlyRecordPopupWindows reads its getters to build one text
 * line per record, and it orders the stored rows by id.
 */
package com.velnorel.drone.control_activity.fly_record;

/**
 * 飞行记录：每 5 秒保存一条的遥测采样（LiteOrm 表 FlyRecordBean，id 为自增主键）。
 */
public class FlyRecordBean {

    /**
     * The popup sorts on this column in descending order, so a larger id is listed first.
     */
    private long id;
    private String fly_data;// 时间 yyyy-MM-dd HH:mm:ss
    /**
     * Shown in metres with one decimal in the record list.
     */
    private double fly_distance;
    private double fly_altitude;
    /**
     * Shown in m/s with one decimal, as is the vertical speed.
     */
    private double fly_horizontal_speed;
    private double fly_vertical_speed;
    /**
     * Shown with six decimals, together with the longitude, in the record list.
     */
    private double fly_latitude;
    private double fly_longitude;

    public String getFly_data() {
        return fly_data;
    }

    public void setFly_data(String fly_data) {
        this.fly_data = fly_data;
    }

    public double getFly_distance() {
        return fly_distance;
    }

    public void setFly_distance(double fly_distance) {
        this.fly_distance = fly_distance;
    }

    public double getFly_altitude() {
        return fly_altitude;
    }

    public void setFly_altitude(double fly_altitude) {
        this.fly_altitude = fly_altitude;
    }

    public double getFly_horizontal_speed() {
        return fly_horizontal_speed;
    }

    public void setFly_horizontal_speed(double fly_horizontal_speed) {
        this.fly_horizontal_speed = fly_horizontal_speed;
    }

    public double getFly_vertical_speed() {
        return fly_vertical_speed;
    }

    public void setFly_vertical_speed(double fly_vertical_speed) {
        this.fly_vertical_speed = fly_vertical_speed;
    }

    public double getFly_latitude() {
        return fly_latitude;
    }

    public void setFly_latitude(double fly_latitude) {
        this.fly_latitude = fly_latitude;
    }

    public double getFly_longitude() {
        return fly_longitude;
    }

    public void setFly_longitude(double fly_longitude) {
        this.fly_longitude = fly_longitude;
    }
}
