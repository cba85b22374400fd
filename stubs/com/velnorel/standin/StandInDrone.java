// Stand-in for the drone: its Wi-Fi module (FH or MR100) on loopback, speaking the links of
// com.velnorel.deviceshub, with FlightControllerStandIn behind the serial channel.
// Start: java com.velnorel.standin.StandInDrone fh|mr100 [protocolName], or StandInDrone.start(...).
package com.velnorel.standin;

import com.velnorel.fhdevices.FHDevices;
import com.velnorel.mr100devices.MR100Devices;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInDrone {
    public static final String FH_FIRMWARE_FLAG = "20220318FH01";
    public static final String MR100_VERSION = "V1.2.7";
    public static final String MAC = "3c:2a:f4:51:0e:7b";
    /** The MR100 module's datagram that opens and keeps the serial link. */
    private static final byte[] KEEP_ALIVE = {'h', 'h'};

    static {
        System.setProperty("java.awt.headless", "true");
    }

    public final boolean fh;
    private final FlightControllerStandIn flightController;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<Closeable>());
    private final AtomicInteger frames = new AtomicInteger();
    private volatile OutputStream serialOut;
    private volatile DatagramSocket udp;
    private volatile SocketAddress serialPeer;
    private volatile int quality = 2;
    private volatile boolean mainCamera = true;
    private volatile boolean reversed;
    private byte[] lastPhoto;
    private int photos;

    private StandInDrone(String module, String protocolName) {
        fh = module.equals("fh");
        flightController = new FlightControllerStandIn(protocolName, this::fromFlightController);
    }

    /** module: "fh" or "mr100". */
    public static StandInDrone start(String module, String protocolName) {
        StandInDrone drone = new StandInDrone(module, protocolName);
        drone.open();
        drone.flightController.start();
        return drone;
    }

    public static void main(String[] args) throws InterruptedException {
        start(args[0], args.length > 1 ? args[1] : "BlueLightGPSProtocol");
        Thread.currentThread().join();
    }

    /** Every text line the module received, on any channel, in order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public int framesSent() {
        return frames.get();
    }

    public FlightControllerStandIn flightController() {
        return flightController;
    }

    public synchronized void stop() {
        closeModule();
        flightController.stop();
    }

    /** The module restarts (its links drop); the flight controller goes on. */
    public synchronized void restart() {
        closeModule();
        open();
    }

    private void open() {
        try {
            serve(fh ? FHDevices.CMD_PORT : MR100Devices.CMD_PORT, this::command);
            serve(fh ? FHDevices.VIDEO_PORT : MR100Devices.VIDEO_PORT, this::video);
            if (fh) {
                serve(FHDevices.SERIAL_PORT, this::serial);
            } else {
                DatagramSocket socket = new DatagramSocket(null);
                bind(socket, () -> socket.bind(loopback(MR100Devices.SERIAL_PORT)));
                udp = socket;
                thread(() -> {
                    byte[] buffer = new byte[2048];
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        serialPeer = packet.getSocketAddress();
                        byte[] data = Arrays.copyOf(buffer, packet.getLength());
                        if (!Arrays.equals(data, KEEP_ALIVE)) {
                            flightController.onSerial(data);
                        }
                    }
                });
            }
        } catch (IOException e) {
            closeModule();
            throw new UncheckedIOException(e);
        }
    }

    private void closeModule() {
        synchronized (sockets) {
            for (Closeable socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
        serialOut = null;
        serialPeer = null;
    }

    private interface Channel {
        void serve(Socket client) throws IOException;
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void thread(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
                // the socket closed
            }
        }, "StandInDrone");
        thread.setDaemon(true);
        thread.start();
    }

    /** Another test run's drone may hold the port: waits for it, up to a minute. */
    private void bind(Closeable socket, Work bind) throws IOException {
        for (int i = 0; ; i++) {
            try {
                bind.run();
                sockets.add(socket);
                return;
            } catch (BindException e) {
                if (i == 300) {
                    socket.close();
                    throw e;
                }
                sleep(200);
            } catch (Exception e) {
                socket.close();
                throw new IOException(e);
            }
        }
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private void serve(int port, Channel channel) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        bind(server, () -> server.bind(loopback(port)));
        thread(() -> {
            while (true) {
                Socket client = server.accept();
                sockets.add(client);
                thread(() -> {
                    try {
                        channel.serve(client);
                    } finally {
                        sockets.remove(client);
                        client.close();
                    }
                });
            }
        });
    }

    /** The first line of the serial and video channels: "LOGIN param". */
    private String login(InputStream in, OutputStream out) throws IOException {
        String line = received(in);
        reply(out, "LOGIN 0 " + (fh ? FH_FIRMWARE_FLAG : MR100_VERSION));
        return line;
    }

    private void command(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        while (true) {
            String[] words = received(in).split(" ");
            switch (words[0]) {
                case "LOGIN":
                    reply(out, "LOGIN 0 " + (fh ? FH_FIRMWARE_FLAG : MR100_VERSION));
                    break;
                case "MAC":
                    reply(out, "MAC 0 " + MAC + (fh ? "" : " " + MR100_VERSION));
                    break;
                case "QUALITY":
                    quality = Integer.parseInt(words[1]);
                    reply(out, "QUALITY 0");
                    break;
                case "CAMERA":
                    mainCamera = words[1].equals("1");
                    reply(out, "CAMERA 0");
                    break;
                case "ROTATE":
                    reversed = words[1].equals("1");
                    reply(out, "ROTATE 0");
                    break;
                case "RECORD":
                    reply(out, "RECORD 0");
                    break;
                case "PHOTO":
                    byte[] photo = photo(words.length == 1 || words[1].equals("1"));
                    reply(out, "PHOTO 0 " + photo.length);
                    for (int i = 0; i < photo.length; i += 4096) {
                        out.write(photo, i, Math.min(4096, photo.length - i));
                        out.flush();
                        sleep(10);
                    }
                    break;
                default:
                    reply(out, words[0] + " -1");
            }
        }
    }

    private synchronized byte[] photo(boolean take) {
        if (take || lastPhoto == null) {
            lastPhoto = jpeg(1280, 720, ++photos);
        }
        return lastPhoto;
    }

    /** "LOGIN quality", then a frame every 100 ms; the app's lines (REBOOT) are received alongside. */
    private void video(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        quality = Integer.parseInt(login(in, client.getOutputStream()).split(" ")[1]);
        thread(() -> {
            while (true) {
                received(in);
            }
        });
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        while (true) {
            int width = quality == 1 ? 1280 : 640;
            byte[] frame = jpeg(width, width * 9 / 16, frames.get() + 1);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
            frames.incrementAndGet();
            sleep(100);
        }
    }

    /** FH: "LOGIN baudRate"; bytes pass only when the flight controller runs at that rate. */
    private void serial(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        boolean sameRate = Integer.parseInt(login(in, out).split(" ")[1]) == flightController.baudRate();
        if (sameRate) {
            serialOut = out;
        }
        byte[] buffer = new byte[2048];
        int length;
        while ((length = in.read(buffer)) > 0) {
            if (sameRate) {
                flightController.onSerial(Arrays.copyOf(buffer, length));
            }
        }
    }

    private void fromFlightController(byte[] data) {
        try {
            if (fh) {
                OutputStream out = serialOut;
                if (out != null) {
                    out.write(data);
                }
            } else if (serialPeer != null) {
                udp.send(new DatagramPacket(data, data.length, serialPeer));
            }
        } catch (IOException ignored) {
            // the app's end went away
        }
    }

    /** A picture of the current camera with the counter as 16 squares (white for a 1 bit), at the bottom when rotated. */
    private byte[] jpeg(int width, int height, int counter) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(mainCamera ? new Color(40, 90, 160) : new Color(60, 140, 60));
        graphics.fillRect(0, 0, width, height);
        int size = width / 16;
        for (int bit = 0; bit < 16; bit++) {
            graphics.setColor((counter >> (15 - bit) & 1) == 1 ? Color.WHITE : Color.BLACK);
            graphics.fillRect(bit * size, reversed ? height - size : 0, size, size);
        }
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private String received(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        commands.add(line.toString());
        return line.toString();
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
