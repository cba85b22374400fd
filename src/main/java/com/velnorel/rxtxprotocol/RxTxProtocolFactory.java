/*
 * Builds the flight-controller protocol for an RxTx channel by matching a name against three
 * protocol class names, with DFS as the fallback.
 */
package com.velnorel.rxtxprotocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.blue_light_gps_protocol.BlueLightGPSProtocol;
import com.velnorel.rxtxprotocol.dfs_gps_protocol.DFSGPSProtocol;
import com.velnorel.rxtxprotocol.f200_gps_protocol.F200GPSProtocol;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYBlueLightGPSProtocol;

public class RxTxProtocolFactory {
    /** By the protocol's class name; any other name gives DFS, the default. */
    public static RxTxProtocol createByName(String name, RxTxCommunicator communicator) {
        if ("BlueLightGPSProtocol".equals(name)) {
            return new BlueLightGPSProtocol(communicator);
        }
        if ("HYBlueLightGPSProtocol".equals(name)) {
            return new HYBlueLightGPSProtocol(communicator);
        }
        if ("F200GPSProtocol".equals(name)) {
            return new F200GPSProtocol(communicator);
        }
        // Reached for null, for any unmatched name, and for a name in other letter case, since
        // equals is case-sensitive.
        return new DFSGPSProtocol(communicator);
    }
}
