/*
 * Drives TiEseeCloudModule end to end against a CameraDevice started on loopback before each test
 * and closed after it, checking the events the module fires. Each event name gets its own blocking
 * queue, read with a five-second poll, so a missing event fails as null rather than hanging the
 * run. Connections go through checkDevState, and alarm records are caught by an overridden
 * OnPullAlarmmsg rather than by an event.
 */
package com.dalvafen.eseecloud;

import static com.dalvafen.eseecloud.TiEseeCloudModuleTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import camera.CameraDevice;
import com.dalvafen.video.GLVideoDisplay;

import org.appcelerator.titanium.TiApplication;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The device SDK calls through TiEseeCloudModule, against the camera device stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {
    /**
     * CopyOnWriteArrayList so the waiting loop in the alarm test can read the size while callbacks
     * append.
     */
    private final List<String> alarms = new CopyOnWriteArrayList<>();
    private CameraDevice device;
    private TiEseeCloudModule module;

    @Before
    public void start() throws Exception {
        // Id CAM1000, type IPC-2MP, four channels and login admin/1234; the ids and counts
        // asserted below come from these arguments.
        device = new CameraDevice("CAM1000", "IPC-2MP", 4, "admin", "1234").start();
        Robolectric.buildActivity(Activity.class).setup();
        TiEseeCloudModule.onAppCreate((TiApplication) RuntimeEnvironment.getApplication());
        // Records each alarm as type, channel, ticket, src and payload text in one string, so one
        // comparison checks them all.
        module = new TiEseeCloudModule() {
            @Override
            public void OnPullAlarmmsg(int type, int channel, long ticket, String src, String enc, int width, int height,
                                       int fps, int samplerate, int samplewidth, int audioChannel, float compress_ratio,
                                       int totalLen, int curLen, byte[] buffer) {
                alarms.add(type + " " + channel + " " + ticket + " " + src + " " + new String(buffer));
            }
        };
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    private BlockingQueue<Map<?, ?>> events(String name) {
        BlockingQueue<Map<?, ?>> events = new LinkedBlockingQueue<>();
        // Registered before the call under test so an event fired at once is not missed; each call
        // adds a separate listener.
        module.addEventListener(name, data -> events.add((Map<?, ?>) data));
        return events;
    }

    private static Map<?, ?> next(BlockingQueue<Map<?, ?>> events) throws InterruptedException {
        // Gives null after five seconds, so assertEquals fails instead of blocking.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private Map<?, ?> connect(BlockingQueue<Map<?, ?>> states, String devId, String pwd, int markingCode)
            throws InterruptedException {
        // Port 10008 matches GLVideoRender.SEARCH_PORT; verify is left empty, and only devId, pwd
        // and markingCode vary between tests.
        module.checkDevState(map("devId", devId, "devIp", "127.0.0.1", "port", 10008, "user", "admin",
                "pwd", pwd, "verify", "", "markingCode", markingCode));
        return next(states);
    }

    @Test
    public void postMessageFiresTheDevicesReply() throws Exception {
        BlockingQueue<Map<?, ?>> replies = events("postMessage");
        // postMessage takes a nested array of message, address and port, with the port as a
        // string.
        module.postMessage(new Object[] {new Object[] {"who is there", "127.0.0.1", "10008"}});
        JSONObject reply = new JSONObject((String) next(replies).get("data"));
        // The device's reply echoes the probe text alongside its own id.
        assertEquals("who is there", reply.getString("probe"));
        assertEquals("CAM1000", reply.getString("id"));
    }

    @Test
    public void postMessageClosesItsSocketsAfterTheReplyWindow() throws Exception {
        DatagramPacket probe = new DatagramPacket(new byte[2048], 2048);
        int port;
        // A plain listener on a free loopback port receives the probe, which reveals the module's
        // source port.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = listener.getLocalPort();
            module.postMessage(new Object[] {new Object[] {"who is there", "127.0.0.1", String.valueOf(port)}});
            listener.setSoTimeout(5000);
            listener.receive(probe);
        }
        // Waits past the module's reply window before checking the ports.
        Thread.sleep(2500);
        // Binding the probe's source port and the listener's port again throws if either were
        // still held, so these two lines are the assertion.
        new DatagramSocket(probe.getPort()).close();
        new DatagramSocket(port).close();
    }

    @Test
    public void smartLinkSendsTheMessageUntilEnded() throws Exception {
        module.startSmartLink(map("smartLinkMsg", "ssid=HomeNet;pwd=secret", "smartLinkTime", 60));
        // Two polls show the message is repeated, not sent once.
        assertEquals("ssid=HomeNet;pwd=secret", device.smartLinkMessages.poll(5, TimeUnit.SECONDS));
        assertEquals("ssid=HomeNet;pwd=secret", device.smartLinkMessages.poll(5, TimeUnit.SECONDS));
        module.endSmartLink();
        Thread.sleep(500);
        // Clearing after the pause drops messages already in flight, so only a send after
        // endSmartLink could fill the 600 ms poll.
        device.smartLinkMessages.clear();
        assertNull(device.smartLinkMessages.poll(600, TimeUnit.MILLISECONDS));

        // Ending straight after starting must also stop the loop.
        module.startSmartLink(map("smartLinkMsg", "ssid=HomeNet;pwd=secret", "smartLinkTime", 60));
        module.endSmartLink();
        Thread.sleep(500);
        device.smartLinkMessages.clear();
        assertNull(device.smartLinkMessages.poll(600, TimeUnit.MILLISECONDS));
    }

    @Test
    public void checkDevStateConnectsByIpAndById() throws Exception {
        BlockingQueue<Map<?, ?>> states = events("checkDevStatecallback");
        module.setBundleid("com.example.viewer");
        assertEquals(map("state", GLVideoDisplay.STATUS_CONNECTED, "markingCode", 1), connect(states, "", "1234", 1));
        assertEquals(map("state", GLVideoDisplay.STATUS_CONNECTED, "markingCode", 2),
                connect(states, "CAM1000", "1234", 2));
    }

    @Test
    public void checkDevStateReportsARefusedLoginAndAnUnknownDevice() throws Exception {
        BlockingQueue<Map<?, ?>> states = events("checkDevStatecallback");
        // A wrong password gives LOGIN_REFUSED. An unknown id gives UNREACHABLE once the search
        // finds no match. A stopped device gives UNREACHABLE from the failed connect.
        assertEquals(GLVideoDisplay.STATUS_LOGIN_REFUSED, connect(states, "", "wrong", 1).get("state"));
        assertEquals(GLVideoDisplay.STATUS_UNREACHABLE, connect(states, "CAM9999", "1234", 2).get("state"));
        device.close();
        assertEquals(GLVideoDisplay.STATUS_UNREACHABLE, connect(states, "", "1234", 3).get("state"));
        // Started again so the device is running when stop closes it.
        device.start();
    }

    @Test
    public void sendMessageFiresTheDevicesReply() throws Exception {
        BlockingQueue<Map<?, ?>> states = events("checkDevStatecallback");
        BlockingQueue<Map<?, ?>> replies = events("reqInfoCallback");
        connect(states, "CAM1000", "1234", 7);
        // The message is JSON text; the device returns it in the request field of its info.
        module.sendMessage(map("message", "{\"cmd\":\"getInfo\"}", "markingCode", 7));
        Map<?, ?> reply = next(replies);
        assertEquals("CAM1000", reply.get("dev"));
        assertEquals(7, reply.get("markingCode"));
        assertEquals("{\"cmd\":\"getInfo\"}", new JSONObject((String) reply.get("info")).getString("request"));
    }

    @Test
    public void closeDevStateEndsTheConnection() throws Exception {
        BlockingQueue<Map<?, ?>> states = events("checkDevStatecallback");
        BlockingQueue<Map<?, ?>> replies = events("reqInfoCallback");
        connect(states, "", "1234", 4);
        module.closeDevState(map("markingCode", 4));
        // The disconnect is reported with the same markingCode that was closed.
        assertEquals(map("state", GLVideoDisplay.STATUS_DISCONNECTED, "markingCode", 4), next(states));
        // With no socket left for markingCode 4, nothing is sent and no reply arrives within 500
        // ms.
        module.sendMessage(map("message", "ping", "markingCode", 4));
        assertNull(replies.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lanSearchFiresEachDeviceThenTheEnd() throws Exception {
        BlockingQueue<Map<?, ?>> found = events("lanSearchAllDev");
        // Runs twice to show that a second search works after the first completes.
        for (int search = 0; search < 2; search++) {
            module.lanSearchAllDev();
            Map<?, ?> first = next(found);
            assertEquals(false, first.get("searchEnding"));
            JSONObject dev = new JSONObject((String) first.get("deviceInfo"));
            assertEquals("CAM1000 127.0.0.1 10008 4 IPC-2MP", dev.getString("id") + " " + dev.getString("ip") + " "
                    + dev.getInt("port") + " " + dev.getInt("maxChlCount") + " " + dev.getString("devType"));
            // The end marker follows the devices, with searchEnding true and an empty deviceInfo.
            assertEquals(map("searchEnding", true, "deviceInfo", ""), next(found));
        }
    }

    @Test
    public void pullAlarmmsgHandsTheRecordsToTheModule() throws Exception {
        connect(events("checkDevStatecallback"), "", "1234", 5);
        // Asks for type 1 on channel 2; the assertions expect two records, the first at ticket
        // plus 60000.
        module.pullAlarmmsg(map("type", 1, "window", 5, "ticket", 1700000000000L, "channel", 2));
        // Waits up to 50 × 100 ms, about five seconds, for both records, since they arrive on
        // another thread.
        for (int i = 0; i < 50 && alarms.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("1 2 1700000060000 CAM1000 motion on channel 2 at 1700000060000", alarms.get(0));
        assertEquals(2, alarms.size());
    }
}
