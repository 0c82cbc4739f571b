/*
 * Scans for Wi-Fi networks in a repeating loop and connects to or disconnects from one of them,
 * reporting outcomes through three listener interfaces. StartScan registers BroadcastWifi for scan
 * and network-state broadcasts. Each scan result runs getSSID, which feeds the scan listener and
 * posts message 0 so that WifiHandler scans again six seconds later while isLoop holds.
 * ConnectWifi needs a finished scan, since it finds the SSID in mScanResults; it then adds and
 * enables a configuration and stores its id in netId. The receiver checks network-state changes
 * against netId and the flags to report success, failure or a disconnect, or to re-enable netId.
 */
package com.dalvafen.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiScan {

	private static final String TAG = "wifiScan"; 
	private WifiManager mWifiManager;
	private IntentFilter mIntentFilter;
	private BroadcastWifi mBroadcastWifi;
	private Context mContext;
	private boolean isLoop;
	/**
	 * Reused for every scan: getSSID clears and refills it. The same instance is handed to the
	 * scan listener, so its contents change on the next result.
	 */
	private ArrayList<String> list =  new ArrayList<String>();
	/**
	 * Null until the first scan result arrives. ConnectWifi searches it, so ConnectWifi must be
	 * called only after a scan has delivered results.
	 */
	private List<ScanResult> mScanResults;
	private WifiHandler mWifiHandler;
	private WifiConnectResultListener mWifiConnectResultListener;
	private WifiScanResultListener mWifiScanResultListener;
	/**
	 * Id returned by addNetwork for the network being joined. A value of 0 means nothing is
	 * pending, and that keeps the DISCONNECTED branch from reconnecting.
	 */
	private int netId = 0;
	/**
	 * Set by ConnectWifi and cleared by EndScan. While it is true, the receiver disables a
	 * connection to any network other than netId.
	 */
	private boolean isStartConnect = false;
	/**
	 * Lets the success code 0 go out once per ConnectWifi; the receiver clears it on the first
	 * matching CONNECTED broadcast.
	 */
	private boolean isListenerConnectEvent = false;
	/**
	 * Marks that the next DISCONNECTED broadcast answers a DisConnectWifi call, so the broadcast
	 * is reported instead of starting a reconnect.
	 */
	private boolean isListenerDisConnectEvent = false;
	private WifiDisConnectResultListener mWifiDisConnectResultListener;
	public WifiScan(Context context){
		mContext = context;
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiHandler = new WifiHandler();
	}



	public  boolean StartScan(){
		Log.d(TAG, "you start wifi scan");
		// Scanning needs Wi-Fi, so it is switched on first if it is off.
		if (!mWifiManager.isWifiEnabled()) {
			Log.d(TAG, "wifi is not open, so opening...");
			mWifiManager.setWifiEnabled(true);
		}
		// Unregisters the receiver from an earlier StartScan so that repeated calls keep only one
		// registration.
		if (mBroadcastWifi != null) mContext.unregisterReceiver(mBroadcastWifi);
		mBroadcastWifi = new BroadcastWifi();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mBroadcastWifi, mIntentFilter);
		isLoop = true;
		// Returns whether the scan request was accepted; the results arrive later through the
		// scan-results broadcast.
		return mWifiManager.startScan();
		
	}
	public void EndScan(){
		Log.d(TAG, "end scan wifi and unregisterReceiver");
		// Precondition: StartScan has registered mBroadcastWifi. Clearing isLoop and removing any
		// pending message 0 stops the rescan loop, and after this no further broadcasts reach this
		// object.
		mContext.unregisterReceiver(mBroadcastWifi);
		mBroadcastWifi = null;
		isLoop = false;
		mWifiHandler.removeMessages(0);
		isStartConnect = false;
	}
	private void getSSID(){
		// Names are copied in scan order with duplicates kept. For example, results for Home, Home
		// and Cafe give the list [Home, Home, Cafe].
		list.clear();
		mScanResults = mWifiManager.getScanResults();
		for (int i = 0; i< mScanResults.size(); i++) {
			list.add(mScanResults.get(i).SSID);
		}
		Log.d(TAG, list.toString());
		if (mWifiScanResultListener!= null) {
			mWifiScanResultListener.onWifiScanResult(list);
			mWifiScanResultListener.onWifiScanResultList(mScanResults);

		
		}
		// schedule the next scan while looping
		mWifiHandler.sendEmptyMessageDelayed(0, 6000);
		
	}
	
	
	public void ConnectWifi(String SSID, String pwd) {
		WifiInfo  mWifiInfo = mWifiManager.getConnectionInfo();
		// A non-null BSSID means a network is associated. Disabling it leads to a DISCONNECTED
		// broadcast, and the receiver answers that by enabling netId once netId is nonzero.
		String bssid = mWifiInfo.getBSSID();
		if(bssid!=null)
			mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
		isListenerConnectEvent = true;
		Log.d(TAG, "start connect this wifi+" + SSID);
		// Stops the rescan loop during the connection attempt; the receiver stays registered to
		// watch the network state.
		isLoop = false;
		isStartConnect = true;
		String ssid = null;
		String security = null;
		// The last matching result wins. If Home appears at both 2.4 and 5 GHz, the capabilities
		// of the later entry decide the security type. With no match there is no attempt and no
		// callback.
		for (int i = 0; i < mScanResults.size(); i++) {
			if (mScanResults.get(i).SSID.equals(SSID)) {
				Log.d(TAG, "find this SSID");
				ssid = SSID;
				security = mScanResults.get(i).capabilities;
			}
		}
		if (ssid!=null) {
			WifiConfiguration mWifiConfiguration = createWifiConfiguration(ssid , pwd, security, false);
			WifiConfiguration tempWifiConfiguration = findConfiguredNetwork(SSID);
			// Removes any saved configuration for the same SSID so that the new password and
			// security settings take effect.
			if (tempWifiConfiguration != null ) {
				Log.d(TAG, "this ssid is haved, should remove...");
				mWifiManager.removeNetwork(tempWifiConfiguration.networkId);
			}
			netId = mWifiManager.addNetwork(mWifiConfiguration);
			Log.d(TAG, "netId is "+netId);

			// Passing false leaves other networks enabled. The result only tells whether the
			// request was accepted, with -1 sent to the listener on rejection; the real connect
			// outcome comes through the receiver.
			boolean success = mWifiManager.enableNetwork(netId, false);
			if(success){
				Log.d(TAG, "success work wifi");
			}else{
				
				if(mWifiConnectResultListener!=null){
					mWifiConnectResultListener.onWifiConnectResult(-1);
				
				}
				
				Log.d(TAG, "fail work wifi");
			}
		}
		
	}
	
	public void DisConnectWifi(){
		WifiInfo  mWifiInfo = mWifiManager.getConnectionInfo();
		String bssid = mWifiInfo.getBSSID();
		// Acts only while associated. The flag makes the coming DISCONNECTED broadcast call the
		// disconnect listener, which must already be set, and resetting netId to 0 stops the
		// receiver from reconnecting.
		if(bssid!=null){
			mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
			isListenerDisConnectEvent = true;
			netId = 0;
	
		}
	}

	public void RemoveWifi(String SSID){
		WifiConfiguration mWifiConfiguration = findConfiguredNetwork(SSID);
		if (mWifiConfiguration!= null) {
			mWifiManager.removeNetwork(mWifiConfiguration.networkId);
		}
	}
	
	public void StopConnectWifi(){
		// Disables and deletes the configuration added by the last ConnectWifi, using the stored
		// netId.
		mWifiManager.disableNetwork(netId);
		mWifiManager.removeNetwork(netId);
		
	}
	public void JumpToWifi(){
		Intent intent = new Intent( Settings. ACTION_WIFI_SETTINGS);
		// NEW_TASK is required to start an activity from a non-Activity context, such as the
		// application that WifiScanModule passes in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		mContext.startActivity(intent);
	}
	public void JumpToDevelopment(){
		Intent intent = new Intent( Settings. ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		mContext.startActivity(intent);
		
	}
	
	
	
	private WifiConfiguration findConfiguredNetwork(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			// Saved configurations hold the SSID in quotes, so Home is compared as "Home" with the
			// quotes. The first match is returned, or null if there is none.
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}
	
	/**
	 * security is a scan result's capabilities string, for example "[WPA2-PSK-CCMP][ESS]". A
	 * substring test picks the branch: WPA is checked before WEP, and anything else is treated as
	 * open. ConnectWifi always passes isAP as false.
	 */
	private WifiConfiguration createWifiConfiguration(String ssid, String password, String security, boolean isAP) {
		WifiConfiguration configuration = new WifiConfiguration();
		
		// Starts every bit set empty so that only the flags set by the chosen branch are allowed.
		configuration.allowedAuthAlgorithms.clear();
		configuration.allowedGroupCiphers.clear();
		configuration.allowedKeyManagement.clear();
		configuration.allowedPairwiseCiphers.clear();
		configuration.allowedProtocols.clear();
		
		// the SSID is wrapped in quotes: unquoted, it would be read as hex
		configuration.SSID = "\""+ssid+"\"";
		
		if (!isAP) {
			if (security.contains("WPA")) {
				// The passphrase is quoted to mark it as ASCII text. Both TKIP and CCMP are
				// allowed so that either kind of access point matches.
				configuration.preSharedKey="\""+password+"\"";
				configuration.hiddenSSID = true;
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			}else if(security.contains("WEP")) { 
				configuration.hiddenSSID = true; 
				// The WEP key is quoted only on SDK levels below M and is passed bare from M
				// onward.
				configuration.wepKeys[0] = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M?"\"":"") + password + (Build.VERSION.SDK_INT < Build.VERSION_CODES.M? "\"" : ""); 
				configuration.hiddenSSID = true;
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	            configuration.wepTxKeyIndex = 0;
			} else { 
				// Open network: no key management and an empty quoted WEP key.
				configuration.wepKeys[0] = "\"\""; 
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
				configuration.wepTxKeyIndex = 0; 
			} 
		} else {
			// The isAP branch begins from a shared-key WEP base and then adds the WPA or WEP
			// settings on top.
			configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;
			
			if (security.contains("WPA")) {
				
				configuration.preSharedKey="\""+password+"\"";
				configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			
			}else if(security.contains("WEP")) { 
				
				configuration.hiddenSSID = true; 
				configuration.wepKeys[0] = "\"" + password + "\"";

			} else {
				configuration.wepKeys[0] = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "\"\"" : "";
				configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				configuration.wepTxKeyIndex = 0;
			}
		}
		return configuration;
	}
	
	@SuppressLint("HandlerLeak")
	public class WifiHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is used, and getSSID posts it. isLoop is read when the message runs,
			// so clearing it in ConnectWifi stops the loop even when a message is already queued.
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (isLoop) {
					Log.d(TAG, "loop......");
					mWifiManager.startScan();
				}
				break;

			default:
				break;
			}
		}
	}
	
	public class BroadcastWifi extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are tested separately, and each intent matches at most one of them.
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				Log.d(TAG, "wifi scan success...");
				getSSID();
			}
							
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.DetailedState state = networkInfo.getDetailedState();
				switch (state) {
				case CONNECTED:
					Log.d(TAG, "this wifi is connect");
					WifiInfo  mWifiInfo = mWifiManager.getConnectionInfo();
					Log.d(TAG, "this wifi is mWifiInfo.getNetworkId()"+ mWifiInfo.getNetworkId() + "  netId:" + netId);
					// Success is reported only when the connected network is the one ConnectWifi
					// added, and only once per attempt.
					if (netId == mWifiInfo.getNetworkId()) {
						if(mWifiConnectResultListener!= null  && isListenerConnectEvent==true){
							isListenerConnectEvent = false;

							mWifiConnectResultListener.onWifiConnectResult(0);
						} 
						
					}else{
						// connected to another network while connecting: drop it
						if (isStartConnect) {
							mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
							Log.d(TAG, "disconnectint this wifi....");
						}
					}
					
					break;
				case FAILED:
					// FAILED reports -1 whether or not a connect attempt is in progress.
					Log.d(TAG, "connect failed...");

					if(mWifiConnectResultListener!=null){
						mWifiConnectResultListener.onWifiConnectResult(-1);

					}
					break;
				case DISCONNECTED:
					Log.d(TAG, "disconnect this wifi is success");
					// A disconnect requested through DisConnectWifi is reported once. Any other
					// disconnect with a pending netId re-enables that network with the others
					// disabled, so an interrupted attempt is tried again.
					if (isListenerDisConnectEvent) {
						isListenerDisConnectEvent = false;
						mWifiDisConnectResultListener.onWifiDisConnectResult();
					}else{
						if(netId !=0){
							boolean success =mWifiManager.enableNetwork(netId, true);
							if(success){
								Log.d(TAG, "success work connect this wifi");
							}else{
								
							
									if(mWifiConnectResultListener!=null){
										mWifiConnectResultListener.onWifiConnectResult(-1);
									}
								
								Log.d(TAG, "faile work connect this wifi");
								
							}
							
						}
						
					}
					break;
				case CONNECTING:
					Log.d(TAG, "connecting wifi ");
					break;
				case DISCONNECTING:
					Log.d(TAG, "disconnecting wifi");
					break;
				
				default:
					Log.d(TAG, "do other thing" + state);
					break;
				}
				
			}
		}
		
		
	}
	
	public interface WifiScanResultListener{
		public void onWifiScanResult(List<String> list);
		public void onWifiScanResultList(List<ScanResult> list);
	}
	public void setWifiScanResultListener(WifiScanResultListener mWifiScanResultListener){
		this.mWifiScanResultListener = mWifiScanResultListener;	
	}
	public interface WifiDisConnectResultListener{
		public void onWifiDisConnectResult();
	}
	public void setWifiDisConnectResultListener(WifiDisConnectResultListener mWifiDisConnectResultListener){
		this.mWifiDisConnectResultListener = mWifiDisConnectResultListener;	
	}
	
	public interface WifiConnectResultListener{
		public void onWifiConnectResult(int code);
	}
	public void setWifiConnectResultListener(WifiConnectResultListener mWifiConnectResultListener){
		this.mWifiConnectResultListener = mWifiConnectResultListener;	
	}
}
