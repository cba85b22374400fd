/*
 * Robolectric tests of CMDCommunicator's reconnection and its MAC query. The first test counts
 * connection attempts on a loopback socket that accepts and then closes each one. The other two
 * talk to a StandInDrone. devices is closed after each test, and the drone is stopped when the
 * test started one.
 */
package com.velnorel.deviceshub.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnorel.deviceshub.interfaces.Cancelable;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.mr100devices.MR100CMDCommunicator;
import com.velnorel.mr100devices.MR100Devices;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The reconnection rules and the command queue. */
@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {
    private StandInDrone drone;
    private Devices devices;

    @After
    public void stop() {
        devices.close();
        if (drone != null) {
            drone.stop();
        }
    }

    @Test
    public void failedAttemptsStopAtTheReconnectionCountUnlessItIsMinusOne() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Bound to FHDevices.CMD_PORT on loopback, so the communicator's connection attempts land
        // here. try-with-resources closes the socket at the end, which makes accept throw and ends
        // the counting thread.
        try (ServerSocket refusing = new ServerSocket(FHDevices.CMD_PORT, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket login = refusing.accept();
                        attempts.incrementAndGet();
                        login.close();
                    }
                } catch (Exception closed) {
                    // the test ended
                }
            }).start();
            devices = new FHDevices("127.0.0.1");
            CMDCommunicator cmd = devices.getCMDCommunicator();
            // With 2 reconnections the expected total is 3: the first attempt plus two retries.
            cmd.setShouldReconnectTimes(2);
            cmd.setAutoReconnect(true, 0);
            cmd.connect();
            Thread.sleep(1000);
            assertEquals(3, attempts.get());
            // -1 removes the cap, and more than 10 attempts in 500 ms shows the retries go on.
            cmd.setShouldReconnectTimes(-1);
            cmd.connect();
            Thread.sleep(500);
            assertTrue(attempts.get() > 10);
        }
    }

    @Test
    public void aDropIsFollowedByReconnectionOnlyWhenAutoReconnectIsOn() throws Exception {
        drone = StandInDrone.start("fh", "DFSGPSProtocol");
        devices = new FHDevices("127.0.0.1");
        CMDCommunicator cmd = devices.getCMDCommunicator();
        cmd.connect();
        assertTrue(DroneTestSupport.waitUntil(3000, cmd::isConnected));
        // Restarting drops the link. With auto-reconnect still off, the communicator stays
        // disconnected 1.5 s later.
        drone.restart();
        Thread.sleep(1500);
        assertFalse(cmd.isConnected());
        cmd.setShouldReconnectTimes(-1);
        cmd.setAutoReconnect(true, 1);
        cmd.connect();
        assertTrue(DroneTestSupport.waitUntil(3000, cmd::isConnected));
        drone.restart();
        // After this drop the link is first seen down, then restored within 3 s without another
        // connect call.
        Thread.sleep(300);
        assertFalse(cmd.isConnected());
        assertTrue(DroneTestSupport.waitUntil(3000, cmd::isConnected));
    }

    @Test
    public void aMacQueryBeforeConnectWaitsForTheLinkOnlyWhenAskedTo() {
        drone = StandInDrone.start("mr100", "BlueLightGPSProtocol");
        devices = new MR100Devices("127.0.0.1");
        CMDCommunicator cmd = devices.getCMDCommunicator();
        List<String> results = new ArrayList<>();
        // false does not wait for a link: before connect it answers at once with -1 and empty
        // text.
        cmd.getDevicesMACString(false, 5, (result, text) -> results.add(result + " " + text));
        assertTrue(DroneTestSupport.waitUntil(1000, () -> results.size() == 1));
        Cancelable cancelled = cmd.getDevicesMACString(true, 5, (result, text) -> results.add("cancelled"));
        cmd.getDevicesMACString(true, 5, (result, text) -> results.add(result + " " + text));
        cancelled.cancel();
        cmd.connect();
        assertTrue(DroneTestSupport.waitUntil(5000, () -> results.size() == 2));
        assertEquals(Arrays.asList("-1 ", "0 " + StandInDrone.MAC), results);
        assertEquals(StandInDrone.MR100_VERSION, ((MR100CMDCommunicator) cmd).firmwareVersion);
    }
}
