package com.velnorel.rxtxprotocol.base.gps_receiver;

/**
 * What the protocol decodes from the flight controller; called on the protocol's receive thread.
 */
public interface DroneMsgCallback {
    void droneFirmwareMsg(String firmware, String compassX, int altitude);

    void droneStatusUpdate(DroneStatusModel droneStatusModel);

    void droneTestInfoUpdate(DroneStatusModel droneStatusModel);

    void didRecvTakePhotoCmd();

    void didRecvRecordStartCmd();

    void didRecvRecordStopCmd();

    void recvCircleCommand();

    void recvWaypointCommand();

    void recvFollowmeCommand();
}
