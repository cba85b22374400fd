package com.velnorel.drone;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.mr100devices.MR100Devices;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Keeps the one module that the phone's Wi-Fi belongs to. */
public class DevicesUtil {
    /** The modules' own addresses, used while the "devices_host" setting is empty. */
    private static final String FH_HOST = "192.168.1.1";
    private static final String MR100_HOST = "192.168.100.1";

    private static volatile Devices currentDevices;

    /**
     * The address the modules are reached at: the "devices_host" setting (in Constants' file
     * "table"), or the module's own address while it is unset.
     */
    public static String getDevicesHost(Context context, String moduleHost) {
        String host = context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .getString("devices_host", "");
        return host.isEmpty() ? moduleHost : host;
    }

    public static void setDevicesHost(Context context, String host) {
        context.getSharedPreferences("table", Context.MODE_PRIVATE)
                .edit().putString("devices_host", host).commit();
    }

    /** Finds which module answers, if none is kept yet. */
    public static synchronized void initDevices(Context context) {
        if (currentDevices != null) {
            return;
        }
        String fhHost = getDevicesHost(context, FH_HOST);
        String mr100Host = getDevicesHost(context, MR100_HOST);
        if (answers(fhHost, FHDevices.CMD_PORT)) {
            currentDevices = new FHDevices(fhHost);
        } else if (answers(mr100Host, MR100Devices.CMD_PORT)) {
            currentDevices = new MR100Devices(mr100Host);
        }
    }

    public static Devices getCurrentConnectDevices() {
        return currentDevices;
    }

    public static synchronized void releaseDevices() {
        if (currentDevices != null) {
            currentDevices.close();
            currentDevices = null;
        }
    }

    /** Whether the phone is still on the Wi-Fi that ControlActivity saved, and the module answers. */
    public static boolean isDevicesStillConnected(Context context) {
        Devices devices = currentDevices;
        if (devices == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        return ssid != null && ssid.equals(Constants.getDevicesSSID(context))
                && answers(devices.host, devices instanceof FHDevices ? FHDevices.CMD_PORT : MR100Devices.CMD_PORT);
    }

    /** Tries the module's command port, in a thread of its own: callers may be on the main thread. */
    private static boolean answers(final String host, final int port) {
        final boolean[] answer = new boolean[1];
        Thread probe = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 500);
                    answer[0] = true;
                } catch (IOException ignored) {
                }
            }
        });
        probe.start();
        try {
            probe.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }
}
