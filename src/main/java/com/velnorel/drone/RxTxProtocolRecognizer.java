/*
 * Works out which serial protocol a connected drone speaks by sending probe packets and watching
 * the replies. process waits on a worker thread for a Devices object, gives up on a mobile
 * network, then runs one of two probe sequences depending on whether the device is an FHDevices.
 * Each sequence installs a MyOnReceiveCallback whose BytesIdentify windows scan every received
 * byte for one of four reply headers. The first match reports a protocol name through
 * Callback.onSuccess and completes the emitter, which stops the probing loops. With no match the
 * sequence reports onFail(-2), and if 16 seconds pass first the observer reports onFail(-1).
 */
package com.velnorel.drone;

import android.content.Context;
import android.util.Log;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.fhdevices.FHDevices;
import com.velnorel.fhdevices.FHRxTxCommunicator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RxTxProtocolRecognizer {
    private static final String TAG = "ProtocolRecognizer";

    /**
     * Both request packets are built once when the class loads, and their last byte is an XOR
     * checksum written by fillCheckSum.
     */
    private static final byte[] BL_SEND_PACKET = getBLRequestDroneBaseInfoCMD();
    private static final byte[] HY_SEND_PACKET = getHYRequestDroneBaseInfoCMD();
    /**
     * Sent as it stands; its trailing byte is written out literally instead of being computed by
     * fillCheckSum.
     */
    private static final byte[] F200_SEND_PACKET = new byte[]{(byte) 0xFE, 0x01, 0x09, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, 0, 0, 0, 0, 0x08};

    /**
     * Returns the subscription handle. Disposing it makes the probe loops stop at their next
     * isDisposed check and, through doOnDispose, disconnects the current communicator.
     */
    public Disposable process(Context context, Callback callback) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override public void subscribe(ObservableEmitter<Object> emitter)
                throws Exception {
                Devices devices;
                // Polls once a second until a Devices instance exists, calling initDevices
                // whenever none is current; the loop ends early only if the subscription is
                // disposed.
                do {
                    devices = DevicesUtil.getCurrentConnectDevices();
                    if (devices == null) {
                        DevicesUtil.initDevices(context);
                        devices = DevicesUtil.getCurrentConnectDevices();
                    }
                    if (devices != null) {
                        break;
                    }
                    sleep(1000);
                } while (!emitter.isDisposed());

                if (emitter.isDisposed()) {
                    return;
                }

                // On a mobile network no probing happens: the caller gets onFail(-3) and the
                // stream completes without touching the serial link.
                if (NetworkUtils.isMobile(context)) {
                    if (callback != null) {
                        callback.onFail(-3, "");
                    }
                    emitter.onComplete();
                    return;
                }

                if (devices instanceof FHDevices) {
                    fhRxTxProtocolRecognizer(emitter, devices, callback);
                } else {
                    rxTxProtocolRecognizer(emitter, devices, callback);
                }
            }
        })
            .subscribeOn(Schedulers.newThread())
            .timeout(16, TimeUnit.SECONDS)
            .observeOn(Schedulers.newThread())
            .doOnDispose(new Action() {
                // Runs on any disposal, including the dispose in onError, and disconnects
                // whichever communicator is current at that moment.
                @Override public void run() throws Exception {
                    Devices devices = DevicesUtil.getCurrentConnectDevices();
                    if (devices != null) {
                        devices.getRxTxCommunicator().disconnect();
                    }
                }
            })
            .subscribeWith(new DisposableObserver<Object>() {
                @Override public void onNext(Object o) {

                }

                // Nothing is ever emitted, so the timeout fires 16 seconds after subscription
                // unless the stream has already completed; only that TimeoutException is turned
                // into onFail(-1).
                @Override public void onError(Throwable e) {
                    if (e instanceof TimeoutException) {
                        callback.onFail(-1, "");
                        dispose();

                        Log.e(TAG, "");
                    }
                }

                @Override public void onComplete() {

                }
            });
    }

    /**
     * Swallows interruption, so a sleeping probe loop is not cut short by disposal and only
     * notices it at its next isDisposed check.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes an FHDevices link at two baud rates: F200 and HY requests at 115200, then BL requests
     * at 19200. For example, 5 × 200 ms plus 250 × 20 ms gives 6 s of sending at the first rate,
     * and three BL sends with waits of 500, 500 and 5000 ms add another 6 s, before any reconnect
     * delays.
     */
    private static void fhRxTxProtocolRecognizer(ObservableEmitter<Object> emitter, Devices devices,
        Callback callback) {
        FHRxTxCommunicator rxTxCommunicator =
            (FHRxTxCommunicator) devices.getRxTxCommunicator();
        // Cleared before reconnecting; a receiver is attached again only once the link runs at the
        // wanted rate.
        rxTxCommunicator.setOnReceiveCallback(null);

        // Repeats until the port is open at 115200. An open port at another rate is closed first
        // and given 1 s, then the rate is set through updateParams and connect is retried, with
        // 1.5 s to settle.
        while (!rxTxCommunicator.isConnected()
            || rxTxCommunicator.currentBaudRate != 115200) {
            if (rxTxCommunicator.isConnected()) {
                rxTxCommunicator.disconnect();
                sleep(1000);
            }

            devices.updateParams("fh://baudRate=115200");
            rxTxCommunicator.connect();

            sleep(1500);

            if (emitter.isDisposed()) {
                break;
            }
        }

        if (emitter.isDisposed()) {
            return;
        }

        rxTxCommunicator.setOnReceiveCallback(new MyOnReceiveCallback(emitter, callback));
        int times = 5;
        // The do-while with --times > 0 sends exactly the starting count of packets: 5 here and
        // 250 below.
        do {
            rxTxCommunicator.send(F200_SEND_PACKET);
            sleep(200);
        } while (--times > 0 && !emitter.isDisposed());

        times = 250;
        do {
            rxTxCommunicator.send(HY_SEND_PACKET);
            sleep(20);
        } while (--times > 0 && !emitter.isDisposed());

        if (emitter.isDisposed()) {
            return;
        }

        // Same reconnect loop as above, now aiming for 19200.
        while (!rxTxCommunicator.isConnected()
            || rxTxCommunicator.currentBaudRate != 19200) {
            if (rxTxCommunicator.isConnected()) {
                rxTxCommunicator.disconnect();
                sleep(1000);
            }

            devices.updateParams("fh://baudRate=19200");
            rxTxCommunicator.connect();

            sleep(1500);

            if (emitter.isDisposed()) {
                break;
            }
        }

        if (emitter.isDisposed()) {
            return;
        }

        // A fresh receiver starts with empty match windows, so bytes received at 115200 cannot
        // join bytes received at 19200 into a false header.
        rxTxCommunicator.setOnReceiveCallback(new MyOnReceiveCallback(emitter, callback));

        rxTxCommunicator.send(BL_SEND_PACKET);
        sleep(500);
        rxTxCommunicator.send(BL_SEND_PACKET);
        sleep(500);
        rxTxCommunicator.send(BL_SEND_PACKET);
        sleep(5000);

        if (emitter.isDisposed()) {
            return;
        }

        // Reached only if no header matched during the waits above, because a match completes the
        // emitter and the disposed checks then return early.
        callback.onFail(-2, "");
        emitter.onComplete();
        Log.e(TAG, "");
    }

    /**
     * Opens the port at whatever rate the device already has and sends BL, F200 and HY requests in
     * turn, which is 3 × 500 + 5 × 200 + 250 × 20 = 7500 ms of probing.
     */
    private static void rxTxProtocolRecognizer(ObservableEmitter<Object> emitter, Devices devices,
        Callback callback) {
        RxTxCommunicator rxTxCommunicator = devices.getRxTxCommunicator();
        rxTxCommunicator.setOnReceiveCallback(null);
        while (!rxTxCommunicator.isConnected()) {
            rxTxCommunicator.connect();

            sleep(1500);

            if (emitter.isDisposed()) {
                break;
            }
        }

        if (emitter.isDisposed()) {
            return;
        }

        rxTxCommunicator.setOnReceiveCallback(new MyOnReceiveCallback(emitter, callback));

        int times = 3;
        do {
            rxTxCommunicator.send(BL_SEND_PACKET);
            sleep(500);
        } while (--times > 0 && !emitter.isDisposed());

        times = 5;
        do {
            rxTxCommunicator.send(F200_SEND_PACKET);
            sleep(200);
        } while (--times > 0 && !emitter.isDisposed());

        times = 250;
        do {
            rxTxCommunicator.send(HY_SEND_PACKET);
            sleep(20);
        } while (--times > 0 && !emitter.isDisposed());

        // Detaches the receiver before failure is reported, so late replies are no longer matched.
        rxTxCommunicator.setOnReceiveCallback(null);

        if (emitter.isDisposed()) {
            return;
        }

        callback.onFail(-2, "");
        emitter.onComplete();
        Log.e(TAG, "");
    }

    private static byte[] getBLRequestDroneBaseInfoCMD() {
        byte[] packet = new byte[13];
        packet[0] = (byte) 0x68;
        packet[1] = (byte) 0x01;//addr
        packet[2] = (byte) 0x09;//len
        packet[3] = (byte) 0x80;//command      1
        packet[4] = (byte) 0x80;//sub-command  2
        packet[5] = (byte) 0x80;//moudle info   3
        packet[6] = (byte) 0x80;//moudle id     4
        fillCheckSum(packet, 1, 11, 12);
        return packet;
    }

    private static byte[] getHYRequestDroneBaseInfoCMD() {
        byte[] packet = new byte[17];
        packet[0] = (byte) 0x68;
        packet[1] = (byte) 0x01;//addr
        packet[2] = (byte) 0x0D;//len
        packet[3] = (byte) 0x80;//command      1
        packet[4] = (byte) 0x80;//sub-command  2
        packet[5] = (byte) 0x80;//moudle info   3
        packet[6] = (byte) 0x80;//moudle id     4
        fillCheckSum(packet, 1, 15, 16);
        return packet;
    }

    /**
     * XORs bytes[start] through bytes[end] inclusive and stores the result at fillPosition; for
     * example bytes 0x01, 0x02, 0x03 at indices 1 to 3 give 0x01 ^ 0x02 ^ 0x03 = 0x00. Both
     * callers pass end = fillPosition − 1, so every byte between the leading one and the checksum
     * is covered.
     */
    private static void fillCheckSum(byte[] bytes, int start, int end, int fillPosition) {
        byte checkSum = 0x00;
        for (int i = start; i <= end; ++i) {
            if (i == start) {
                checkSum = bytes[start];
            } else {
                checkSum ^= bytes[i];
            }
        }
        bytes[fillPosition] = checkSum;
    }

    /**
     * Each BytesIdentify keeps its own window for the life of this receiver, so a reply header
     * split across several onReceive calls is still recognised.
     */
    private static class MyOnReceiveCallback implements RxTxCommunicator.OnReceiveCallback {

        private final ObservableEmitter<Object> emitter;
        private final Callback callback;
        private final BytesIdentify blBytesIdentify;
        private final BytesIdentify hyBytesIdentify;
        private final BytesIdentify dfsBytesIdentify;
        private final BytesIdentify f200BytesIdentify;

        MyOnReceiveCallback(ObservableEmitter<Object> emitter, Callback callback) {
            this.emitter = emitter;
            this.callback = callback;
            blBytesIdentify = new BytesIdentify(new byte[]{0x68, 0x02, 0x09, (byte) 0x80}, new byte[]{});
            hyBytesIdentify = new BytesIdentify(new byte[]{0x68, 0x02, 0x0D, (byte) 0x80}, new byte[]{});
            dfsBytesIdentify = new BytesIdentify(new byte[]{(byte) 0xA5, 0x02, 0x31, (byte) 0x81}, null);
            f200BytesIdentify = new BytesIdentify(new byte[]{(byte) 0xFE, 0x02, 0x09, (byte) 0x80}, null);
        }

        @Override public void onReceive(byte[] bytes) {
            Log.e(TAG, "onReceive: "+ControlActivity.bytesToHexString(bytes) );

            // Every byte goes to all four identifiers, which keeps their windows in step with the
            // stream. After a match calls onComplete the emitter reports itself disposed, so the
            // check at the top ends the scan on the next byte and the send loops stop as well.
            for (int i = 0; i < bytes.length; ++i) {
                if (emitter.isDisposed()) {
                    return;
                }

                if (blBytesIdentify.hasIdentifyBytes(bytes[i])) {
                    callback.onSuccess("BlueLightGPSProtocol");
                    emitter.onComplete();
                }
                if (hyBytesIdentify.hasIdentifyBytes(bytes[i])) {
                    callback.onSuccess("HYBlueLightGPSProtocol");
                    emitter.onComplete();
                }
                if (dfsBytesIdentify.hasIdentifyBytes(bytes[i])) {
                    callback.onSuccess("DFSGPSProtocol");
                    emitter.onComplete();
                }
                if (f200BytesIdentify.hasIdentifyBytes(bytes[i])) {
                    callback.onSuccess("F200GPSProtocol");
                    emitter.onComplete();
                }
            }
        }
    }

    /**
     * Sliding-window matcher that holds the last identifyBytes.length bytes seen; the window
     * starts as zeros.
     */
    private static class BytesIdentify {
        private final byte[] identifyBytes;
        private final byte[] identifyBytes2;
        private final byte[] receiveBytes;

        BytesIdentify(byte[] identifyBytes, byte[] identifyBytes2) {
            this.identifyBytes = identifyBytes;
            this.identifyBytes2 = identifyBytes2;
            this.receiveBytes = new byte[identifyBytes.length];
        }

        /**
         * Shifts the window left by one, appends b and compares the window with either pattern;
         * with a four-byte header, the match is reported on the call that supplies its fourth
         * byte.
         */
        boolean hasIdentifyBytes(byte b) {
            System.arraycopy(receiveBytes, 1, receiveBytes, 0, receiveBytes.length - 1);
            receiveBytes[receiveBytes.length - 1] = b;
            return Arrays.equals(receiveBytes, identifyBytes) || Arrays.equals(receiveBytes,
                identifyBytes2);
        }
    }

    /**
     * Receives the outcome: onSuccess with a protocol name, or onFail with -1 for timeout, -2 when
     * no reply matched, or -3 on a mobile network; every call here passes an empty msg.
     */
    public interface Callback {
        void onFail(int errorCode, String msg);

        void onSuccess(String protocol);
    }
}
