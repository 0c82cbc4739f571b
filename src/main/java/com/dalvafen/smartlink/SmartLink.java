package com.dalvafen.smartlink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi provisioning: sends the message (the network's name and key, as the app writes it) to the
 * devices on the LAN, one paced round a call.
 */
public class SmartLink {
    /** The UDP port that devices waiting for provisioning listen on. */
    public static final int PORT = 10009;
    private static final long ROUND_MILLIS = 200;

    /**
     * Broadcasts the message once, then waits out the round. Returns 0 when it was sent, -1 when
     * sending failed.
     */
    public int smartLink(String message) {
        int ret = 0;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            InetAddress address = InetAddress.getByName(System.getProperty("eseecloud.broadcast", "255.255.255.255"));
            socket.send(new DatagramPacket(data, data.length, address, PORT));
        } catch (IOException e) {
            ret = -1;
        }
        try {
            Thread.sleep(ROUND_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ret;
    }
}
