/*
 * Runs the device side of the SDK over plain sockets. SearchDevice broadcasts one UDP probe and
 * reports each JSON answer gathered within a one-second window. connect resolves a target either
 * as ip:port or by a device id found through that same search, then logs in over TCP. On success
 * it stores the socket under its markingCode in the shared ParametricManager map and starts a
 * reader thread. That thread feeds each line to dispatch, which routes data and alarm messages to
 * their listeners; at end of stream it removes the socket and reports STATUS_DISCONNECTED. send
 * and disconnect use the same map under the manager's lock, so mParametricManager must be set
 * before connect, send or disconnect run.
 */
package com.dalvafen.video;

import android.util.Base64;
import android.util.Log;

import com.dalvafen.listener.ConnectStatusListener;
import com.dalvafen.listener.OnPullAlarmmsgListener;
import com.dalvafen.listener.SearchDeviceListener;
import com.dalvafen.listener.VconDataListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's engine: talks to the devices and calls the listeners. The wire format is one JSON
 * object a line over TCP for a connection, and one JSON datagram for a LAN search probe and each
 * answer. No video is rendered here.
 */
public class GLVideoRender {
    private static final String TAG = "GLVideoRender";
    /** The UDP port that devices answer LAN searches on. */
    public static final int SEARCH_PORT = 10008;
    /**
     * The whole wait for answers after one probe, measured from the send and shared by all
     * receives rather than applied per packet.
     */
    private static final int SEARCH_WINDOW_MILLIS = 1000;
    /**
     * Limits only the TCP connect; no read timeout is set, so the login readLine and the reader
     * thread wait until the device sends or closes.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    /** What InitManager prepares: the app's bundle id and the open connections by markingCode. */
    public static class ParametricManager {
        /**
         * Sent in both the search probe and the login request.
         */
        final String bundleId;
        /**
         * Guarded by the ParametricManager instance itself: every access in this class
         * synchronizes on it, because reader threads remove entries while connect, send and
         * disconnect run on other threads.
         */
        final Map<Integer, Socket> connections = new HashMap<>();

        ParametricManager(String bundleId) {
            this.bundleId = bundleId;
        }
    }

    public ParametricManager mParametricManager;
    public SearchDeviceListener mSearchDeviceListener;
    /**
     * Read without a lock, some from reader threads; any listener left null is skipped.
     */
    ConnectStatusListener mConnectStatusListener;
    VconDataListener mVconDataListener;
    OnPullAlarmmsgListener mOnPullAlarmmsgListener;

    /**
     * Sends one search probe and hands each device that answers within the window to
     * OnSearchDevice. Returns 0 at the end, -1 when the probe can't be sent.
     */
    public int SearchDevice(ParametricManager manager) {
        try {
            // search returns only after its full window, so all devices are reported together at
            // the end rather than as they answer.
            for (JSONObject dev : search(manager)) {
                if (mSearchDeviceListener != null) {
                    // A missing id, ip, port, channels or name key throws JSONException, which
                    // stops the rest of the list and makes the call return -1 after earlier
                    // devices were already reported.
                    mSearchDeviceListener.OnSearchDevice(dev.getString("id"), dev.getString("ip"), dev.getInt("port"),
                            dev.getInt("channels"), dev.getString("name"));
                }
            }
            return 0;
        } catch (IOException | JSONException e) {
            Log.d(TAG, "search failed: " + e);
            return -1;
        }
    }

    /** The answers to one probe, each with the ip that it came from. */
    private List<JSONObject> search(ParametricManager manager) throws IOException, JSONException {
        List<JSONObject> found = new ArrayList<>();
        // try-with-resources closes the socket after the window, and also when the send throws.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] probe = new JSONObject().put("cmd", "search").put("bundleId", manager.bundleId).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // The eseecloud.broadcast system property overrides the target; without it the probe
            // goes to the limited broadcast address.
            InetAddress address = InetAddress.getByName(System.getProperty("eseecloud.broadcast", "255.255.255.255"));
            socket.send(new DatagramPacket(probe, probe.length, address, SEARCH_PORT));
            // end is fixed once and left is recomputed each pass, so the timeout shrinks. For
            // example, if the first answer arrives after 300 ms, the next receive waits at most
            // about 700 ms.
            long end = System.currentTimeMillis() + SEARCH_WINDOW_MILLIS;
            // One buffer is reused for every packet; receive truncates datagrams longer than 2048
            // bytes.
            byte[] buffer = new byte[2048];
            for (long left = SEARCH_WINDOW_MILLIS; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                // The loop condition keeps left between 1 and 1000, so the int cast can't overflow
                // and the timeout is never 0, which would mean an unbounded wait.
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // No answer before the deadline ends the search; other IOExceptions from
                    // receive propagate to the caller.
                    break;
                }
                try {
                    // Decodes only the received length, since the buffer may still hold bytes from
                    // a longer earlier packet.
                    JSONObject dev = new JSONObject(new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8));
                    // Answers whose cmd is not search are dropped silently; unparsable ones are
                    // logged and skipped.
                    if ("search".equals(dev.optString("cmd"))) {
                        // The ip comes from the packet's sender and overwrites any ip field that
                        // the device put in its answer.
                        found.add(dev.put("ip", answer.getAddress().getHostAddress()));
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "not a search answer");
                }
            }
        }
        return found;
    }

    /** "ip:port" as is; a device id through the LAN search; null when the id is not found. */
    private InetSocketAddress resolve(String target) throws IOException, JSONException {
        int colon = target.lastIndexOf(':');
        if (colon >= 0) {
            return new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        }
        // Uses mParametricManager and runs a full one-second search for each lookup; when several
        // answers share the id, the first one received wins.
        for (JSONObject dev : search(mParametricManager)) {
            if (target.equals(dev.getString("id"))) {
                return new InetSocketAddress(dev.getString("ip"), dev.getInt("port"));
            }
        }
        return null;
    }

    /**
     * Replaces any connection held under markingCode, then reports one status to
     * mConnectStatusListener. That status is STATUS_UNREACHABLE when resolving, connecting or
     * parsing the reply fails, STATUS_LOGIN_REFUSED when the device closes first or replies
     * without ok true, and STATUS_CONNECTED otherwise. Blocks the calling thread through the
     * search, the connect and the login reply.
     */
    void connect(String target, String auth, int markingCode) {
        // Closing the old socket ends its reader thread; that thread's two-argument remove only
        // drops its own socket, so it won't remove the one stored below.
        disconnect(markingCode);
        int status = GLVideoDisplay.STATUS_UNREACHABLE;
        // Created outside the try so the failure path below can close it whichever step failed.
        Socket socket = new Socket();
        try {
            InetSocketAddress address = resolve(target);
            if (address != null) {
                socket.connect(address, CONNECT_TIMEOUT_MILLIS);
                write(socket, new JSONObject().put("cmd", "login").put("auth", auth)
                        .put("bundleId", mParametricManager.bundleId));
                // This same reader is handed to the reading thread, so any bytes it buffered
                // beyond the login line are not lost.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                if (line != null && new JSONObject(line).optBoolean("ok")) {
                    synchronized (mParametricManager) {
                        mParametricManager.connections.put(markingCode, socket);
                    }
                    status = GLVideoDisplay.STATUS_CONNECTED;
                    startReading(socket, in, target, markingCode);
                } else {
                    status = GLVideoDisplay.STATUS_LOGIN_REFUSED;
                }
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            Log.d(TAG, "connect to " + target + " failed: " + e);
        }
        // Every outcome other than a successful login closes the socket here.
        if (status != GLVideoDisplay.STATUS_CONNECTED) {
            close(socket);
        }
        if (mConnectStatusListener != null) {
            mConnectStatusListener.onStatus(status, markingCode);
        }
    }

    /** Hands each line that the device sends to the listeners until the connection ends. */
    private void startReading(final Socket socket, final BufferedReader in, final String target, final int markingCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each line must be a JSON object with a cmd key; a malformed line throws and
                    // ends the connection rather than being skipped.
                    for (String line; (line = in.readLine()) != null; ) {
                        dispatch(new JSONObject(line), target, markingCode);
                    }
                } catch (IOException | JSONException e) {
                    Log.d(TAG, "connection " + markingCode + " ended: " + e);
                }
                synchronized (mParametricManager) {
                    // The two-argument remove leaves the entry alone when connect or disconnect
                    // has already replaced or removed it.
                    mParametricManager.connections.remove(markingCode, socket);
                }
                // Closing an already closed socket does nothing, so this is harmless after
                // disconnect.
                close(socket);
                if (mConnectStatusListener != null) {
                    // Fired on this thread, both after a local disconnect and after a remote
                    // close.
                    mConnectStatusListener.onStatus(GLVideoDisplay.STATUS_DISCONNECTED, markingCode);
                }
            }
        }).start();
    }

    /**
     * Routes by cmd. A data line passes its data string as UTF-8 bytes with the markingCode and
     * target. An alarm line passes a Base64-decoded payload, with its length as curLen. Other
     * cmds, or a cmd whose listener is null, are ignored. A missing field throws JSONException,
     * which ends the reader loop.
     */
    private void dispatch(JSONObject msg, String target, int markingCode) throws JSONException {
        if ("data".equals(msg.getString("cmd")) && mVconDataListener != null) {
            mVconDataListener.OnVconDataListener(markingCode, msg.getString("data").getBytes(StandardCharsets.UTF_8), target);
        } else if ("alarm".equals(msg.getString("cmd")) && mOnPullAlarmmsgListener != null) {
            byte[] buffer = Base64.decode(msg.getString("data"), Base64.DEFAULT);
            mOnPullAlarmmsgListener.OnPullAlarmmsg(msg.getInt("type"), msg.getInt("channel"), msg.getLong("ticket"),
                    msg.getString("src"), msg.getString("enc"), msg.getInt("width"), msg.getInt("height"),
                    msg.getInt("fps"), msg.getInt("samplerate"), msg.getInt("samplewidth"), msg.getInt("audioChannel"),
                    (float) msg.getDouble("compressRatio"), msg.getInt("totalLen"), buffer.length, buffer);
        }
    }

    /**
     * Writes one request as a line on the markingCode's socket. An unknown markingCode is only
     * logged. A write failure closes the socket, and closing it makes that socket's reader thread
     * fail its read, remove the entry and report STATUS_DISCONNECTED.
     */
    void send(int markingCode, JSONObject request) {
        Socket socket;
        synchronized (mParametricManager) {
            socket = mParametricManager.connections.get(markingCode);
        }
        if (socket == null) {
            Log.d(TAG, "no connection " + markingCode);
            return;
        }
        try {
            write(socket, request);
        } catch (IOException e) {
            Log.d(TAG, "send on " + markingCode + " failed: " + e);
            close(socket);
        }
    }

    /**
     * Removes, then closes; the socket's reader thread then reports STATUS_DISCONNECTED. A
     * markingCode with no connection is a no-op.
     */
    void disconnect(int markingCode) {
        Socket socket;
        synchronized (mParametricManager) {
            socket = mParametricManager.connections.remove(markingCode);
        }
        if (socket != null) {
            close(socket);
        }
    }

    /**
     * Writes the object as one newline-terminated line; locking on the socket keeps lines written
     * from different threads from interleaving.
     */
    private static void write(Socket socket, JSONObject msg) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * Logs instead of throwing, so failure paths need no nested try.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }
}
