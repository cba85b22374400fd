/*
 * Checks two device links against a drone started through StandInDrone on 127.0.0.1. An FH link
 * passes bytes only at the flight controller's baud rate, which updateParams sets and a new
 * connect applies. An MR100 link ignores fh parameters and keeps receiving. Each test counts
 * received bytes through the link's receive callback. The @After method closes the devices before
 * stopping the drone.
 */
package com.velnorel.fhdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.mr100devices.MR100Devices;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The baud rate parameter, and the schemes each module takes. */
@RunWith(RobolectricTestRunner.class)
public class FHDevicesTest {
    private StandInDrone drone;
    private Devices devices;

    @After
    public void stop() {
        // Both fields are set by each test before anything can fail.
        devices.close();
        drone.stop();
    }

    /**
     * Counts received bytes through the callback, connects, and fails unless the link is connected
     * within 3 s.
     */
    private AtomicInteger receiving(RxTxCommunicator rxTx) {
        AtomicInteger received = new AtomicInteger();
        rxTx.setOnReceiveCallback(bytes -> received.addAndGet(bytes.length));
        rxTx.connect();
        assertTrue(DroneTestSupport.waitUntil(3000, rxTx::isConnected));
        return received;
    }

    @Test
    public void theSerialLinkPassesBytesOnlyAtTheFlightControllersBaudRate() throws Exception {
        drone = StandInDrone.start("fh", "BlueLightGPSProtocol");
        devices = new FHDevices("127.0.0.1");
        FHRxTxCommunicator rxTx = (FHRxTxCommunicator) devices.getRxTxCommunicator();
        // Set before the first connect, so the first link uses 115200.
        devices.updateParams("fh://baudRate=115200");
        AtomicInteger received = receiving(rxTx);
        assertEquals(115200, rxTx.currentBaudRate);
        // 600 ms with nothing received shows that 115200 does not match the StandInDrone's rate.
        Thread.sleep(600);
        assertEquals(0, received.get());
        devices.updateParams("fh://baudRate=19200");
        // A second connect is needed for the new baud rate to take effect.
        rxTx.connect();
        assertTrue(DroneTestSupport.waitUntil(3000, () -> rxTx.isConnected() && received.get() > 0));
        assertEquals(19200, rxTx.currentBaudRate);
        devices.updateParams("mr100://baudRate=115200");
        assertEquals(19200, rxTx.currentBaudRate);
    }

    @Test
    public void anMr100LinkIgnoresFhParameters() throws Exception {
        drone = StandInDrone.start("mr100", "BlueLightGPSProtocol");
        devices = new MR100Devices("127.0.0.1");
        RxTxCommunicator rxTx = devices.getRxTxCommunicator();
        AtomicInteger received = receiving(rxTx);
        // Sends bytes first, so the drone has something to answer before counting.
        rxTx.send(new byte[]{'h', 'h'});
        assertTrue(DroneTestSupport.waitUntil(3000, () -> received.get() > 0));
        devices.updateParams("fh://baudRate=115200");
        int before = received.get();
        // The link stays connected and bytes keep arriving after an fh parameter update.
        assertTrue(DroneTestSupport.waitUntil(1000, () -> rxTx.isConnected() && received.get() > before));
    }
}
