/*
 * Publishes WifiScan to JavaScript as a Titanium module. Calls go to one WifiScan built on the
 * application context, and the module serves as all three of its listeners, turning results into
 * the events connectWificallback, getWifiListCallBack and disConnectWifiCallBack. Each event fires
 * only when JavaScript has added a listener for that name.
 */
package com.dalvafen.wifi;

import android.annotation.TargetApi;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name = "WifiScan", id = "com.dalvafen.wifi")
public class WifiScanModule extends KrollModule
	implements WifiScan.WifiScanResultListener,
	WifiScan.WifiConnectResultListener,
	WifiScan.WifiDisConnectResultListener
		
{

	// Standard Debugging variables
	private static final String LCAT = "ComDalvafenWifiModule";
	private static final boolean DBG = TiConfig.LOGD;
	private static TiApplication apps;
	private WifiScan mWifiScan;
	
	public WifiScanModule() {
		super();
		// Uses the application saved by onAppCreate, so the module must be created after that hook
		// has run.
		this.init(apps);
	}

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app) {
		Log.d(LCAT, "inside onAppCreate");
		apps = app;
	}
	
	private void init(TiApplication app) {
		mWifiScan = new WifiScan(app);
		mWifiScan.setWifiConnectResultListener(this);
		mWifiScan.setWifiScanResultListener(this);
		mWifiScan.setWifiDisConnectResultListener(this);
	}
	
	// methods
	@Kroll.method
	@TargetApi(Build.VERSION_CODES.M)
	public void startGetWifiList(){
		mWifiScan.StartScan();
	}
	@Kroll.method
	public void endGetWifiList(){
		mWifiScan.EndScan();
	}
	@Kroll.method
	public void connectWifi(HashMap rec){
		String ssid = null;
		String pwd = null;
		if (rec.containsKey("name")) {
			ssid = (String) rec.get("name");
		}
		if (rec.containsKey("password")) {
			pwd = (String) rec.get("password");
		}
		// When name or password is missing, no connection is attempted and the call throws.
		if (ssid!= null &&pwd!= null) {
			mWifiScan.ConnectWifi(ssid, pwd);
		}else{
			throw new IllegalArgumentException("this ssid or pwd is null");
		}
		
	}
	@Kroll.method
	public void pushToWIFIList() {
		mWifiScan.JumpToWifi();
	}
	@Kroll.method
	public void allowScanPage(){
		mWifiScan.JumpToDevelopment();
	}
	@Kroll.method
	public void disConnectWifi(){
		mWifiScan.DisConnectWifi();
	}
	
	@Override
	public void onWifiScanResult(List<String> list) {
		// Only logs each SSID; the full list reaches JavaScript through onWifiScanResultList.
		JSONArray str= new JSONArray();
		for (int i=0; i<list.size(); i++) {
			str.put(list.get(i));
			Log.d("wifiScanModule", "module "+list.get(i));
		}
	}
	
	@Override
	public void onWifiConnectResult(int code) {
		if (hasListeners("connectWificallback")) {
			 HashMap event = new HashMap();
			 // code is 0 when the receiver sees the added network connected, and -1 when an enable
			 // is rejected or the connection fails.
			 event.put("connectWificallback", code);
			 fireEvent("connectWificallback", event);
		}
		
	}
	
	@Override
	public void onWifiScanResultList(List<ScanResult> list) {
		JSONArray str= new JSONArray();
		for (int i=0; i<list.size(); i++) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", list.get(i).SSID);
				// Maps the RSSI in dBm onto 100 levels, from 0 to 99.
				int level = WifiManager.calculateSignalLevel(list.get(i).level,100);
				obj.put("level", level);
				// frequency is in MHz. For example, 2437 gives "2.4G" and 5180 gives "5.0G".
				if (list.get(i).frequency<5000) {
					obj.put("frequency", "2.4G");
				}else{
					obj.put("frequency", "5.0G");
				}
				str.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (hasListeners("getWifiListCallBack")) {
			 HashMap event = new HashMap();
			 // The payload is the JSON array as a string, for example
			 // [{"name":"Home","level":72,"frequency":"2.4G"}]. An empty scan sends an empty
			 // string rather than [].
			 if (str.length()==0) {
				 event.put("getWifiListCallBack","");
			}else{
				 event.put("getWifiListCallBack", str.toString());
			}
			 fireEvent("getWifiListCallBack", event);
		}
	}
	
	@Override
	public void onWifiDisConnectResult() {
		if (hasListeners("disConnectWifiCallBack")) {

			// This event carries no data.
			fireEvent("disConnectWifiCallBack",null);
		}
	}
	
}
