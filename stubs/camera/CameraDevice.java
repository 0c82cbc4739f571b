/*
 * Stand-in for a camera device on the LAN (a device is not rebuilt here). It runs on loopback with
 * the id, name, channel count, user and password given at start, and speaks the SDK's wire format:
 * a TCP connection takes a login and then requests and alarm pulls, one JSON object a line; its UDP
 * port answers search probes and any other datagram; SmartLink messages are printed.
 */
package camera;

import com.dalvafen.smartlink.SmartLink;
import com.dalvafen.video.GLVideoRender;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraDevice implements Closeable {
    private final String id;
    private final String name;
    private final int channels;
    private final String credentials;
    private final int port = GLVideoRender.SEARCH_PORT;
    private ServerSocket server;
    private DatagramSocket lan;
    private DatagramSocket provisioning;
    /** The SmartLink messages received, as printed. */
    public final BlockingQueue<String> smartLinkMessages = new LinkedBlockingQueue<>();

    public CameraDevice(String id, String name, int channels, String user, String password) {
        this.id = id;
        this.name = name;
        this.channels = channels;
        this.credentials = user + ":" + password;
    }

    /** Listens on 127.0.0.1: TCP and UDP on the search port, UDP on the SmartLink port. */
    public CameraDevice start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, port));
        lan = new DatagramSocket(port, loopback);
        provisioning = new DatagramSocket(SmartLink.PORT, loopback);
        run(this::accept);
        run(this::answerDatagrams);
        run(this::printSmartLink);
        return this;
    }

    @Override
    public void close() throws IOException {
        server.close();
        lan.close();
        provisioning.close();
    }

    private interface Loop {
        void run() throws IOException, JSONException;
    }

    private static void run(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException | JSONException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() throws IOException {
        while (true) {
            Socket client = server.accept();
            run(() -> serve(client));
        }
    }

    private void serve(Socket client) throws IOException, JSONException {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            JSONObject login = new JSONObject(in.readLine());
            boolean ok = credentials.equals(login.optString("auth"));
            send(out, new JSONObject().put("cmd", "login").put("ok", ok));
            for (String line; ok && (line = in.readLine()) != null; ) {
                JSONObject request = new JSONObject(line);
                if ("data".equals(request.getString("cmd"))) {
                    String data = request.getString("data");
                    String reply = new JSONObject().put("device", id).put("request", data)
                            .put("length", data.length()).toString();
                    send(out, new JSONObject().put("cmd", "data").put("data", reply));
                } else if ("alarm".equals(request.getString("cmd"))) {
                    sendAlarms(out, request);
                }
            }
        }
    }

    /** One motion record a minute for the two minutes after the ticket. */
    private void sendAlarms(OutputStream out, JSONObject pull) throws IOException, JSONException {
        for (int i = 1; i <= 2; i++) {
            long ticket = pull.getLong("ticket") + i * 60000L;
            String record = "motion on channel " + pull.getInt("channel") + " at " + ticket;
            System.out.println("device " + id + " sends alarm record: " + record);
            byte[] text = record.getBytes(StandardCharsets.UTF_8);
            send(out, new JSONObject().put("cmd", "alarm").put("type", pull.getInt("type"))
                    .put("channel", pull.getInt("channel")).put("ticket", ticket).put("src", id).put("enc", "text")
                    .put("width", 0).put("height", 0).put("fps", 0).put("samplerate", 0).put("samplewidth", 0)
                    .put("audioChannel", 0).put("compressRatio", 1.0).put("totalLen", text.length)
                    .put("data", Base64.getEncoder().encodeToString(text)));
        }
    }

    private static void send(OutputStream out, JSONObject msg) throws IOException {
        out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Search probes get the device's details; any other datagram gets them with the probe's text. */
    private void answerDatagrams() throws IOException, JSONException {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            lan.receive(packet);
            String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            JSONObject answer = new JSONObject().put("id", id).put("port", port).put("channels", channels)
                    .put("name", name);
            if (text.contains("\"cmd\":\"search\"")) {
                answer.put("cmd", "search");
            } else {
                answer.put("probe", text);
            }
            byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
            lan.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
        }
    }

    private void printSmartLink() throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            provisioning.receive(packet);
            String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            System.out.println("device " + id + " got SmartLink: " + message);
            smartLinkMessages.add(message);
        }
    }
}
