package com.dalvafen.video;

import android.content.Context;

import com.dalvafen.listener.ConnectStatusListener;
import com.dalvafen.listener.OnPullAlarmmsgListener;
import com.dalvafen.listener.SearchDeviceListener;
import com.dalvafen.listener.VconDataListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's handle on the device SDK: connections to devices by markingCode, requests, alarm
 * pulls and the LAN search (through mRender). Outcomes and replies come back on the listeners.
 */
public class GLVideoDisplay {
    /** Codes given to ConnectStatusListener.onStatus. */
    public static final int STATUS_CONNECTED = 0;
    public static final int STATUS_LOGIN_REFUSED = 1;
    public static final int STATUS_UNREACHABLE = 2;
    public static final int STATUS_DISCONNECTED = 3;

    public final GLVideoRender mRender = new GLVideoRender();

    public GLVideoDisplay(Context context) {
    }

    public void InitManager(String bundleId) {
        mRender.mParametricManager = new GLVideoRender.ParametricManager(bundleId);
    }

    public void SetConnectStatusListener(ConnectStatusListener listener) {
        mRender.mConnectStatusListener = listener;
    }

    public void SetVconDataListener(VconDataListener listener) {
        mRender.mVconDataListener = listener;
    }

    public void SetOnPullAlarmmsgListener(OnPullAlarmmsgListener listener) {
        mRender.mOnPullAlarmmsgListener = listener;
    }

    public void SetSearchDeviceListener(SearchDeviceListener listener) {
        mRender.mSearchDeviceListener = listener;
    }

    /**
     * Connects in the background to target, "ip:port" or a device id that the LAN search finds,
     * and logs in with auth ("user:pwd" or a verify string). One connection per markingCode: an
     * earlier one under the same code is closed. The outcome goes to onStatus.
     */
    public void ConnectVideo(final String target, final String auth, int channel, int stream, final int markingCode,
                             boolean playback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRender.connect(target, auth, markingCode);
            }
        }).start();
    }

    /** Sends the first len bytes as a request on the connection; the reply goes to OnVconDataListener. */
    public void SendData(byte[] data, int len, int markingCode) {
        try {
            mRender.send(markingCode, new JSONObject().put("cmd", "data")
                    .put("data", new String(data, 0, len, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void DisConnectVideo(int channel, int stream, int markingCode) {
        mRender.disconnect(markingCode);
    }

    /** Asks the device on connection window for its alarm records from ticket on. */
    public void PullAlarmmsg(int type, int channel, long ticket, int window) {
        try {
            mRender.send(window, new JSONObject().put("cmd", "alarm").put("type", type)
                    .put("channel", channel).put("ticket", ticket));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
