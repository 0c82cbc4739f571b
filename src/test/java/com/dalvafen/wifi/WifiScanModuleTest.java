/*
 * Drives WifiScanModule against Robolectric's shadow WifiManager. Helpers fake scan results,
 * connection info and network-state broadcasts, then deliver them by idling the main looper. Each
 * event the module fires is appended to events as "name data", so tests compare recorded strings
 * in firing order. The tests cover scan reports until endGetWifiList, joining a scanned network
 * with a password, disconnecting, and opening two Settings screens.
 */
package com.dalvafen.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import org.appcelerator.titanium.TiApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiScanModuleTest {
    private TiApplication app;
    private WifiManager wifi;
    private WifiScanModule module;
    /**
     * JUnit builds a new test instance per method, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        app = (TiApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // App-level setup runs before the module is constructed, as in the volume test.
        WifiScanModule.onAppCreate(app);
        module = new WifiScanModule();
        // Listeners are registered before any action so every fired event is recorded, and these
        // names must match exactly what the module fires.
        for (String event : new String[] {"getWifiListCallBack", "connectWificallback", "disConnectWifiCallBack"}) {
            module.addEventListener(event, data -> events.add(event + " " + data));
        }
    }

    private void scanned() {
        // HomeNet is on 2437 MHz and Cafe on 5180 MHz, which the first test expects to be reported
        // as "2.4G" and "5.0G" in that order.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2437),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "[ESS]", -70, 5180)));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast's receivers are queued on the main looper, and idling runs them before
        // this returns, so the assertions that follow see their events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the connection info the module may read, then broadcasts a Wi-Fi NetworkInfo whose
     * connected flag is true only for CONNECTED.
     */
    private void state(DetailedState state, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The BSSID matches HomeNet's scan result only when connected and is null otherwise.
        shadowOf(info).setBSSID(state == DetailedState.CONNECTED ? "02:00:00:00:00:01" : null);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                        state == DetailedState.CONNECTED)));
    }

    /**
     * A null password leaves the "password" key out entirely, which the connect test uses to
     * trigger the exception.
     */
    private static HashMap<String, Object> network(String name, String password) {
        HashMap<String, Object> rec = new HashMap<>();
        rec.put("name", name);
        if (password != null) {
            rec.put("password", password);
        }
        return rec;
    }

    @Test
    public void startGetWifiListFiresEachScanUntilEnded() {
        module.startGetWifiList();
        scanned();
        // The regex accepts any non-negative level because it is derived from the RSSI, while
        // names and bands are matched exactly.
        assertTrue(events.get(0), events.get(0).matches("getWifiListCallBack \\{getWifiListCallBack=\\[\\{\"name\":\"HomeNet\","
                + "\"level\":\\d+,\"frequency\":\"2.4G\"},\\{\"name\":\"Cafe\",\"level\":\\d+,\"frequency\":\"5.0G\"}]}"));
        shadowOf(wifi).setScanResults(Collections.emptyList());
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // An empty scan still fires an event, with empty data after the equals sign.
        assertEquals("getWifiListCallBack {getWifiListCallBack=}", events.get(1));
        module.endGetWifiList();
        scanned();
        // After endGetWifiList, a new scan adds nothing to the two earlier events.
        assertEquals(2, events.size());
    }

    @Test
    public void connectWifiJoinsTheScannedNetworkAndReportsIt() {
        // A pre-saved network puts the one connectWifi adds at index 1, and lets a failed call be
        // checked as adding nothing.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Old\"";
        wifi.addNetwork(saved);
        module.startGetWifiList();
        scanned();
        // Drops the scan event so only connect events are compared at the end.
        events.clear();
        // Without a password, connectWifi throws and the configured list stays at its single
        // entry.
        assertThrows(IllegalArgumentException.class, () -> module.connectWifi(network("HomeNet", null)));
        assertEquals(1, wifi.getConfiguredNetworks().size());
        module.connectWifi(network("HomeNet", "secret"));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(1);
        // WifiConfiguration holds the SSID and key wrapped in double quotes.
        assertEquals("\"HomeNet\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        state(DetailedState.DISCONNECTED, -1);
        // Once the DISCONNECTED broadcast is handled, the last enableNetwork call is for the added
        // network with true as its second argument.
        assertEquals(Pair.create(added.networkId, true), shadowOf(wifi).getLastEnabledNetwork());
        state(DetailedState.CONNECTED, added.networkId);
        state(DetailedState.FAILED, -1);
        // CONNECTED yields 0 and FAILED yields -1, while DISCONNECTED produced no event.
        assertEquals(Arrays.asList("connectWificallback {connectWificallback=0}",
                "connectWificallback {connectWificallback=-1}"), events);
    }

    @Test
    public void disConnectWifiReportsTheDisconnection() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        // The network is saved and enabled so that the CONNECTED broadcast below reports it as the
        // current one.
        int id = wifi.addNetwork(home);
        wifi.enableNetwork(id, true);
        module.startGetWifiList();
        state(DetailedState.CONNECTED, id);
        module.disConnectWifi();
        // disConnectWifi disables the connected network's id.
        assertFalse(shadowOf(wifi).isNetworkEnabled(id));
        state(DetailedState.DISCONNECTED, -1);
        // Only the DISCONNECTED broadcast fires, with null data; the earlier CONNECTED state fired
        // no connect event, since connectWifi was never called.
        assertEquals(Arrays.asList("disConnectWifiCallBack null"), events);
    }

    @Test
    public void settingsScreensOpen() {
        module.pushToWIFIList();
        // Each call starts one activity, and getNextStartedActivity takes them in the order they
        // were started.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        module.allowScanPage();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
