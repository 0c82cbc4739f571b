/*
 * Bridges a Titanium JavaScript app to device-side services: QR code creation and scanning, Wi-Fi
 * SSID lookup, UDP broadcast and multicast discovery, SmartLink provisioning, device connection,
 * messaging and LAN search through GLVideoDisplay, plus file and time-zone helpers. JS calls the
 * Kroll methods, network work runs on background threads, and results come back through listener
 * callbacks that this module turns into named JS events. State is shared through the static
 * application reference, the single GLVideoDisplay instance and a few flags. onAppCreate must run
 * before construction, setBundleid before initDev, checkDevState or lanSearchAllDev, and one of
 * those before sendMessage, closeDevState or pullAlarmmsg.
 */
package com.dalvafen.eseecloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;

import com.dalvafen.listener.ConnectStatusListener;
import com.dalvafen.listener.OnPullAlarmmsgListener;
import com.dalvafen.listener.SearchDeviceListener;
import com.dalvafen.listener.VconDataListener;
import com.dalvafen.qr.BarCodeActivity;
import com.dalvafen.qr.BarCodeResultHandler;
import com.dalvafen.qr.BarCodeResultListener;
import com.dalvafen.qr.EncodingUtil;
import com.dalvafen.smartlink.SmartLink;
import com.dalvafen.video.GLVideoDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONException;
import org.json.JSONObject;

@Kroll.module(name = "TiEseeCloud", id = "com.dalvafen.eseecloud")
public class TiEseeCloudModule extends KrollModule implements BarCodeResultListener, VconDataListener,ConnectStatusListener,SearchDeviceListener,OnPullAlarmmsgListener {
    // Standard Debugging variables
    private static final String LCAT = "TiEseeCloudModule";
    private static final boolean DBG = TiConfig.LOGD;

    /**
     * Set only by onAppCreate. It is static so the constructor and writeFonts can reach it before
     * any JS call arrives.
     */
    private static TiApplication m_app;//主程序上下文
    private Activity activity;//当前activity
    /**
     * Written on the JS thread by startSmartLink and endSmartLink and read in the SmartLink worker
     * loop, so volatile makes the stop request visible to that thread.
     */
    private volatile boolean isSmartLink = false;//SmartLink开关
    private WifiManager wifi;//wifi管理器
    /**
     * The "GLVideo" preferences file, whose "first" flag records that the font files were already
     * copied out.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * One shared device manager. initDev replaces it on every call, and lanSearchAllDev creates it
     * only when it is null.
     */
    private GLVideoDisplay mGLVideoDisplay;
    /**
     * Passed to InitManager. It keeps its initial value unless setBundleid is called before
     * initDev or lanSearchAllDev.
     */
    private String bundleid = "";
    private boolean isInitDev = false;
    /**
     * Sent with every lanSearchAllDev event. It is reset to false when a search starts and set to
     * true only when the search call returns 0.
     */
    boolean searchEnding=false;

    public TiEseeCloudModule() {
        super();
        // writeFonts reads the static m_app, so onAppCreate must have run before any instance is
        // built.
        writeFonts();
    }

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(LCAT, "inside onAppCreate");
        // Every later use of m_app, starting with the constructor's font copy, depends on this
        // assignment.
        m_app = app;
    }

    /**
     * 使用Sharedpreferences存储first值判断(是否已经在外部创建和写入字库)
     **/

    private void writeFonts() {     //本地写入两个点阵字库,只在first值未记录时执行
        // The flag is read and written through this file, so clearing the app's data makes the
        // copy run again.
        mSharedPreferences = m_app.getSharedPreferences("GLVideo", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        //取出对应的值 判断有没有生成字库
        boolean isFirst = mSharedPreferences.getBoolean("first", false);
        // When either copy throws IOException, the catch below skips the commit, the flag stays
        // false and the next construction retries both copies.
        if (!isFirst) {
            // Both fonts go to the app's external files directory, so later readers can open them
            // by plain path.
            String ascPath = m_app.getApplicationContext().getExternalFilesDir(null).getPath() + "/asc24.font";
            String hzkPath = m_app.getApplicationContext().getExternalFilesDir(null).getPath() + "/hzk24.font";
            File ascFile = new File(ascPath);
            File hzkFile = new File(hzkPath);
            if (!ascFile.exists()) {
                try {
                    ascFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!hzkFile.exists()) {
                try {
                    hzkFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {


                String packageName = m_app.getPackageName();
                Resources resources = m_app.getResources();
                // The raw resource is looked up by name at runtime. This works only while the host
                // app's package actually contains raw resources named asc24 and hzk24.
                InputStream inFile = resources.openRawResource(resources.getIdentifier("asc24", "raw", packageName));
                OutputStream outFile = new FileOutputStream(ascFile);
                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks and writes only the len bytes actually read, so a final
                // partial chunk of, say, 300 bytes is not padded.
                while ((len = inFile.read(buffer)) != -1) {
                    outFile.write(buffer, 0, len);
                }
                outFile.flush();

                outFile.close();
                inFile.close();


                // The buffer and len variables are reused for the second font, and the first pair
                // of streams is already closed at this point.
                inFile = resources.openRawResource(resources.getIdentifier("hzk24", "raw", packageName));
                outFile = new FileOutputStream(hzkFile);
                while ((len = inFile.read(buffer)) != -1) {
                    outFile.write(buffer, 0, len);
                }
                outFile.flush();
                outFile.close();
                inFile.close();

                // The flag is recorded only after both files copied without an exception.
                isFirst = true;
                mEditor.putBoolean("first", isFirst);
                mEditor.commit();

            } catch (IOException e1) {
                e1.printStackTrace();
            }


        }

    }

    @Kroll.method
    public void createBarcode(Object[] args) {
        //取字符串参数
        String c = (String) args[0];
        //生成二维码图片
        Bitmap bitmap = EncodingUtil.createQRCodeImage(c);
        //保存至手机,返回路径
        String fileName = EncodingUtil.createQRCodeFile(bitmap);

        // The QR image file is written whether or not a listener exists. Only the event that
        // reports its path is skipped.
        if (this.hasListeners("CreateBarcode")) {
            HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("file", fileName);
            event.put("format", "QRCode");
            fireEvent("CreateBarcode", event);
        }
    }

    //接受参数扫描二维码
    @Kroll.method
    public void scanBarcode(HashMap rec) {
        String barHint = (String) rec.get("barHint");
        // barSize must arrive as an Integer. It is widened to float because the scanner activity
        // receives it through putFloat.
        float barSize = (Integer) rec.get("barSize");

        // Registering this module on the shared handler before the activity starts is what routes
        // the decoded text back into result() below.
        BarCodeResultHandler h = BarCodeResultHandler.getInstance();
        h.setListener(this);
        Activity activity = TiApplication.getAppCurrentActivity();
        Intent intent = new Intent(activity, BarCodeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("barHint", barHint);
        bundle.putFloat("barSize", barSize);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    //处理扫描到的二维码消息
    @Override
    public void result(String result) {
        //JS回调 扫描消息
        if (this.hasListeners("ScanBarcode")) {
            HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("text", result);
            Log.d("scanResult", "find js callback: " + result);
            fireEvent("ScanBarcode", event);
        }

    }

    @Kroll.method
    public String getSSID(Object[] args) {
        WifiManager wifi =(WifiManager)TiApplication.getAppRootOrCurrentActivity().getSystemService(Context.WIFI_SERVICE);

        String SSID = "NOT FOUND";
        // When Wi-Fi is off, the "NOT FOUND" marker is returned instead of an SSID.
        if (wifi.isWifiEnabled() == true) {
            // For example, a reported value of "\"HomeNet\"" becomes HomeNet after the check
            // below. An SSID without both quotes is returned unchanged.
            SSID = wifi.getConnectionInfo().getSSID();
            //wifi管理器获得的SSID是包了引号的,所以要去掉
            if (SSID.startsWith("\"") && SSID.endsWith("\"")) SSID = SSID.substring(1,SSID.length()-1);
        }
        return SSID;
    }

    //接受参数广播或组播
    @Kroll.method
    public void postMessage(Object[] args) {
        //取jsonarray参数
        Object[] list = (Object[]) args[0];
        //jsonarray元素： 0 发送的消息 1 地址 2 端口
        //取wifi管理器
        // MulticastThread reads this field instead of taking the manager as an argument, so it
        // must be set before the thread starts.
        wifi = (WifiManager) TiApplication.getAppRootOrCurrentActivity().getSystemService(Context.WIFI_SERVICE);
        Log.d("组播", "启动组播线程");
        //启动组播线程
        MulticastThread multicastThread = new MulticastThread((String) list[0], (String) list[1], Integer.parseInt((String) list[2]));
        Thread thread = new Thread(multicastThread);
        thread.start();
    }

    @Kroll.method
    public String getExternalFilesDir() {
        File dir = m_app.getExternalFilesDir(null);
        // Creates the directory, parents included, when it is missing, so callers always receive a
        // path they can write under.
        if (!dir.exists()) dir.mkdirs();//建立sdcard目录
        return dir.getAbsolutePath();
    }

    //接收设备返回的json字符串
    @Override
    public void OnVconDataListener(final int type, final byte[] data, final String extra) {
        String jsonResult = null;
        try {
            // Reply bytes are decoded as UTF-8. Because that charset is always available, the
            // catch cannot actually trigger, and jsonResult stays non-null.
            jsonResult = new String(data,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (this.hasListeners("reqInfoCallback")) {
            HashMap event = new HashMap();
            event.put("info", jsonResult);
            event.put("dev",extra);
            // The callback's type argument is reported to JS under the markingCode key, so JS can
            // match the reply to the connection it opened.
            event.put("markingCode",type);
            fireEvent("reqInfoCallback", event);
        }

    }


    /**
     * Alarm data delivered through this callback is not forwarded to JS.
     */
    @Override
    public void OnPullAlarmmsg(int type,int channel,long ticket,String src,String enc, int width, int height, int fps, int samplerate, int samplewidth, int audioChannel, float compress_ratio, int totalLen, int curLen, byte[] buffer) {

    }

    //Smartlink开始配网
    @Kroll.method
    public void startSmartLink(HashMap rec) {
        final String message = (String) rec.get("smartLinkMsg");
        // smartLinkTime must be present as an Integer, because unboxing a missing value throws
        // before the worker starts.
        int time = (Integer) rec.get("smartLinkTime");
        SmartLink smartLink = new SmartLink();
        // The flag is raised before the thread starts, so an endSmartLink that comes first still
        // ends it. Sending repeats until endSmartLink clears it, and JS is told only about
        // non-zero results.
        isSmartLink = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (TiEseeCloudModule.this.isSmartLink) {
                    // Each pass sends the message once and loops straight into the next pass, so
                    // sending continues back to back until the flag drops.
                    int sendRet = smartLink.smartLink(message);
                    if (sendRet != 0) {
                        if (TiEseeCloudModule.this.hasListeners("smartLinkCallBack")) {
                            HashMap event = new HashMap();
                            event.put("smartLinkCallBack", sendRet);
                            fireEvent("smartLinkCallBack", event);
                        }

                    }
                }
            }
        }).start();

    }

    //Smartlink结束配网
    @Kroll.method
    public void endSmartLink() {
        // Stopping only takes effect between sends, so one smartLink call already in progress
        // finishes first.
        this.isSmartLink = false;

    }
    @Kroll.method
    public void initDev(){
        // Each call builds a fresh display, which replaces any earlier one, including one made by
        // lanSearchAllDev.
        mGLVideoDisplay = new GLVideoDisplay(m_app);
        android.util.Log.d("module bundleid","bundleId:"+bundleid);

        mGLVideoDisplay.InitManager(bundleid);
        // Registers connect status, data and alarm callbacks only. Search results are wired
        // separately in lanSearchAllDev.
        mGLVideoDisplay.SetConnectStatusListener(this);
        mGLVideoDisplay.SetVconDataListener(this);
        mGLVideoDisplay.SetOnPullAlarmmsgListener(this);

    }

    @Kroll.method
    public void setBundleid(String bundleid){
        this.bundleid = bundleid;
    }

    @Kroll.method
    public void checkDevState(HashMap rec){
        // Every check rebuilds the device manager through initDev before connecting.
        initDev();
        String eseeId = "";
        String ip = "";
        int port = 0;
        String username = "";
        String password = "";
        String mode = "";
        int markingCode = -1;
        // When devId is absent, every field keeps its default. When it is present, port and
        // markingCode must also be present, because unboxing a missing Integer throws.
        if (rec.containsKey("devId")){
            eseeId = (String) rec.get("devId");
            ip = (String) rec.get("devIp");
            port = (Integer) rec.get("port");
            username = (String) rec.get("user");
            password = (String) rec.get("pwd");
            mode = (String) rec.get("verify");
            markingCode = (Integer) rec.get("markingCode");
        }
        if (mode.length()>0){
            if (eseeId.length()>0){//P2P方式连接
                mGLVideoDisplay.ConnectVideo(eseeId,mode,0,1,markingCode,false);
            }else {//IP方式连接
                mGLVideoDisplay.ConnectVideo(ip + ":" + port, mode, 0, 1,markingCode, false);
            }
        }else {

            if (eseeId.length() > 0) {//P2P方式连接
                mGLVideoDisplay.ConnectVideo(eseeId, username + ":" + password, 0, 1, markingCode, false);
            } else {//IP方式连接
                mGLVideoDisplay.ConnectVideo(ip + ":" + port, username + ":" + password, 0, 1, markingCode, false);
            }
        }

    }
    @Kroll.method
    public void sendMessage(HashMap rec){
        String reqjson = null;
        int markingCode = -1;
         // markingCode is read only when message is present. Without message nothing is sent and
         // only a log line results.
         if(rec.containsKey("message")){
             reqjson = (String) rec.get("message");
             markingCode = (Integer) rec.get("markingCode");
         }
         if (reqjson == null){
             Log.d("reqjson","this reqjson is null");
         }else{
             // The length passed is the byte count of the platform-default encoding, not the
             // string's character count, so multi-byte characters count once per byte.
             mGLVideoDisplay.SendData(reqjson.getBytes(),reqjson.getBytes().length,markingCode);
         }

    }
    @Kroll.method
    public void closeDevState(HashMap rec){
        int markingCode = -1;
        if (rec.containsKey("markingCode")){
            // Without markingCode, -1 is passed on unchanged to DisConnectVideo.
            markingCode = (Integer) rec.get("markingCode");
        }
        mGLVideoDisplay.DisConnectVideo(1,1,markingCode);
    }

    /**
     * 设备连接状态
     */
    @Override
    public void onStatus(int code,int markingCode) {

        // Forwards each connect-status change together with its markingCode, so JS can tell
        // several connections apart.
        if (this.hasListeners("checkDevStatecallback")) {
            HashMap event = new HashMap();
            event.put("state", code);
            event.put("markingCode",markingCode);
            fireEvent("checkDevStatecallback", event);
        }
    }
    @Kroll.method
    public String getSDCarePath(){
        return Environment.getExternalStorageDirectory().toString();
    }
    @Kroll.method
    public boolean mkdir(HashMap rec){
        String dir = (String) rec.get("dir");
        File fileDir = new File(dir);
        // Returns true only when the directory was newly created. An existing directory gives
        // false, and missing parent directories are not created.
        if(fileDir.exists() == false) {
            return fileDir.mkdir();
        }

        return false;
    }
    @Kroll.method
    public boolean createNewFile(HashMap rec){
        String fileName = (String) rec.get("fileName");
        File file = new File(fileName);
        boolean ret = false;
        // An existing file, or an IOException during creation, leaves the result false.
        if(!file.exists()){
            try {
                file.createNewFile();
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        return ret;
    }
    @Kroll.method
    public boolean scanFile(HashMap rec){
        String fileScan = (String) rec.get("fileScan");
        File file = new File(fileScan);
        return file.exists();
    }
    @Kroll.method
    public boolean moveFile(HashMap rec){
        String fileName = (String) rec.get("fileName");
        String moveName = (String) rec.get("moveName");
        File file = new File(fileName);
        File fileMoveName = new File(moveName);
        boolean ret = false;
        // A missing source gives false without attempting the rename. Otherwise the result is
        // whatever renameTo reports.
        if (file.exists()){
            ret = file.renameTo(fileMoveName);
        }
        return ret;
    }
    //搜索局域网内的设备
    @Kroll.method
    public void lanSearchAllDev(){
        // A display created here gets only the search listener. A later initDev or checkDevState
        // replaces it with a fully wired one.
        if (mGLVideoDisplay==null){
            mGLVideoDisplay = new GLVideoDisplay(m_app);
            mGLVideoDisplay.InitManager(bundleid);
            mGLVideoDisplay.SetSearchDeviceListener(this);
        }else{
         // A display built by initDev has no search listener yet, so it is attached on the first
         // search.
         if (mGLVideoDisplay.mRender.mSearchDeviceListener == null){
             mGLVideoDisplay.SetSearchDeviceListener(this);
         }
        }
        // Cleared before the worker starts, so device events from this search report searchEnding
        // false until the search call returns.
        searchEnding = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                android.util.Log.d("SearchDevice","searchDevice task start");
                int ret = mGLVideoDisplay.mRender.SearchDevice(mGLVideoDisplay.mRender.mParametricManager);
                // Only a return value of 0 produces the closing event with searchEnding true and
                // empty deviceInfo. Any other result ends the search without a final event.
                if (ret == 0){
                    searchEnding = true;
                    if(TiEseeCloudModule.this.hasListeners("lanSearchAllDev")){
                        HashMap event = new HashMap();
                        event.put("searchEnding",searchEnding);
                        event.put("deviceInfo","");
                        fireEvent("lanSearchAllDev",event);
                    }
                }
            }
        }).start();
    }
    @Override
    public void OnSearchDevice(String esee_id, String ip, int port, int max_ch, String name) {
        JSONObject dev = new JSONObject();
        try {
            dev.put("id",esee_id);
            dev.put("ip",ip);
            dev.put("maxChlCount",max_ch);
            dev.put("devType",name);
            dev.put("port",port);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        android.util.Log.d("SearchDevice",dev.toString());
        if (this.hasListeners("lanSearchAllDev")) {
            HashMap event = new HashMap();
            event.put("searchEnding",searchEnding);
            event.put("deviceInfo",dev.toString());
            fireEvent("lanSearchAllDev", event);
        }
    }
    @Kroll.method
    public void pullAlarmmsg(HashMap rec){
        int type = -1;
        int window = -1;
        long ticket = -1;
        int channel = -1;
        if(rec.containsKey("type")){
            type = (Integer) rec.get("type");
        }
        if (rec.containsKey("window")){
            window = (Integer) rec.get("window");
        }
        if (rec.containsKey("ticket")){
            // ticket must arrive as a Long. An Integer value here throws ClassCastException.
            ticket = (Long) rec.get("ticket");
        }
        if (rec.containsKey("channel")){
            channel = (Integer) rec.get("channel");
        }
        // type is the only required key. window, ticket and channel fall back to -1.
        if (type == -1){
            throw new IllegalArgumentException("input error");
        }
        mGLVideoDisplay.PullAlarmmsg(type,channel,ticket,window);
    }
    @Kroll.method
    public int getTimeZoneAndDstOffset(){
        //当前时区偏移加夏令时偏移(秒)
       Calendar c = Calendar.getInstance();
       // Both offsets are read in milliseconds and divided by 1000 to get seconds. For example,
       // UTC+1 in summer gives 3600 + 3600 = 7200.
       int zone = c.get(Calendar.ZONE_OFFSET) /1000;
       int dst = c.get(Calendar.DST_OFFSET) / 1000;
        return zone+dst;
    }
    @Kroll.method
    public int getTimeZoneOffset(){
        //当前时区偏移(秒)
        Calendar c = Calendar.getInstance();
        // The standard offset only, so UTC+1 gives 3600 in both winter and summer.
        int zone = c.get(Calendar.ZONE_OFFSET) /1000;
        return zone;
    }
    @Kroll.method
    public int getDstOffset(int time){
        SimpleTimeZone zone = new SimpleTimeZone(8*60*60*1000,"Asia/Shanghai");
        GregorianCalendar gc = new GregorianCalendar();
        // The 1000l literal makes the multiply happen in long arithmetic. 1,700,000,000 seconds
        // becomes 1,700,000,000,000 ms, which an int multiply would overflow.
        long current = time*1000l;
        gc.setTimeInMillis(current);
        boolean isDst = zone.inDaylightTime(gc.getTime());
        return isDst?3600:0;
    }
    /**
     * Holds the message and port for one discovery round, and takes the WifiManager from the
     * enclosing module's wifi field.
     */
    class MulticastThread implements Runnable {
        private String sendmsg;
        private String lanAddress;
        private int port;

        MulticastThread(String msg, String lanAddress, int port) {
            this.sendmsg = msg;
            this.lanAddress = lanAddress;
            this.port = port;
        }

        @Override
        public void run() {
            //判断指定的局域网地址是组播地址还是广播地址，因为这两种通信方式都属于 UDP 高速广播，但是其生成方式稍微有点不同，一种是通过 MulticastSocket 进行 UDP 组播，一种是通过给Socket进行设置一个广播
            //这里为了方便，因此不做处理
            Broadcast();
            // Runs after Broadcast returns, so the two receive windows happen one after the other,
            // roughly two seconds or more in total.
            Multicast();


        }

        // 组播
        public void Multicast() {
            byte[] msg = sendmsg.getBytes();
            // The lock lets the Wi-Fi stack deliver multicast packets to this app while the
            // receive loop runs.
            WifiManager.MulticastLock lock=wifi.createMulticastLock("EseeNetCordovaPlugin");
            lock.acquire();

            //创建一个MulticastSocket
            try (MulticastSocket ms = new MulticastSocket(port)) {
                //禁用本地回环
                ms.setLoopbackMode(true);
                // 指定一个地址，当IP数据包目标地址是224.2.3.4时，这个 MulticastSocket 实例就可以收到这个 IP 包。
                InetAddress address = InetAddress.getByName(System.getProperty("eseecloud.multicast", "224.2.3.4"));
                ms.joinGroup(address);
                DatagramPacket dp = new DatagramPacket(msg, msg.length, address, port);
                ms.send(dp);
                Log.d("组播", "组播包已经发了");
                // Each receive waits at most 1000 ms. A wait with no reply throws
                // SocketTimeoutException, an IOException, so the loop ends through the catch, and
                // the try closes the socket. A reply arriving at 999 ms starts one more receive,
                // which stretches the window to almost 2000 ms.
                ms.setSoTimeout(1000);
                //给socket设置超时时间，如果超过此时间后会报错，该时间可根据需求进行设置
                long receiveStart = System.currentTimeMillis();
                //从开始接收起 1000毫秒 内持续接收回复
                do {
                    byte[] data = new byte[2048];
                    DatagramPacket dp2 = new DatagramPacket(data, data.length);

                    Log.d("组播", "正在接受组播包等待一秒");
                    ms.receive(dp2);

                    Log.d("组播", "接受完组播包");

                    String pack = "";
                    for (int i = 0; i < dp2.getLength(); i++) {
                        pack += (char) data[i];
                    }
                    Log.d("组播", "回调到js:" + pack);
                    // Each reply fires its own postMessage event, so JS receives one event per
                    // device that answers.
                    if (TiEseeCloudModule.this.hasListeners("postMessage")) {
                        HashMap<String, Object> event = new HashMap<String, Object>();
                        event.put("data", pack);
                        Log.d("jsListener", "ok i get this js listener");
                        fireEvent("postMessage", event);
                    }
                } while (System.currentTimeMillis() - receiveStart < 1000);
                //关闭socket
                ms.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The timeout that ends the loop is caught above, so execution reaches this release
            // after a normal round.
            lock.release();
        }

        //广播
        public void Broadcast() {
            byte[] msg = sendmsg.getBytes();
            WifiManager.MulticastLock lock=wifi.createMulticastLock("EseeNetCordovaPlugin");
            lock.acquire();

            try (DatagramSocket ds = new DatagramSocket()) {
                //这里使用这种socket作为发送端来发送广播包，也可以使用组播端口MulticastSocket 来发送广播包
                ds.setBroadcast(true);
                //设置广播标记
                InetAddress address = InetAddress.getByName(System.getProperty("eseecloud.broadcast", "255.255.255.255"));
                //进行广播
                DatagramPacket dp = new DatagramPacket(msg, msg.length, address, port);
                ds.send(dp);
                Log.d("广播", "广播包已经发了");
                ds.setBroadcast(true);
                ds.setSoTimeout(1000);
                //给socket设置超时时间，如果超过此时间后会报错，该时间可根据需求进行设置
                long receiveStart = System.currentTimeMillis();
                //从开始接收起 1000毫秒 内持续接收回复
                do {
                    byte[] data = new byte[2048];
                    DatagramPacket dp2 = new DatagramPacket(data, data.length);

                    Log.d("广播", "正在接受广播包等待一秒");
                    // This blocks up to 1000 ms. A timeout throws, the catch below ends the round
                    // and try-with-resources closes the socket.
                    ds.receive(dp2);
                    Log.d("广播", "接收到一个设备回复的广播包");

                    String pack = "";
                    for (int i = 0; i < dp2.getLength(); i++) {
                        pack += (char) data[i];
                    }
                    Log.d("广播", "回调到js:" + pack);
                    if (TiEseeCloudModule.this.hasListeners("postMessage")) {
                        HashMap<String, Object> event = new HashMap<String, Object>();
                        event.put("data", pack);
                        Log.d("jsListener", "ok i get this js listener");
                        fireEvent("postMessage", event);
                    }
                } while (System.currentTimeMillis() - receiveStart < 1000);
                ds.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            lock.release();
        }
    }
}
