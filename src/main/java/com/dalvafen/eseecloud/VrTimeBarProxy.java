/*
 * Wraps a TimeView, which has a play button, a time label, a progress indicator and record ranges,
 * as a Titanium view. Every creation option is optional and is read only when its key is present;
 * the inner view then passes those values to the TimeView, some of them only when non-zero. The
 * script methods call the view directly on the UI thread. From any other thread they store their
 * input in c, list or imgName and send a blocking message to a main-looper handler that reads
 * those fields. Taps on the label and play button and slides of the bar come back as labelClick,
 * playButton and timeSliderTouchEnd events. Incoming times are used as plain epoch seconds, while
 * outgoing slide times get the device zone and DST offset added.
 */
package com.dalvafen.eseecloud;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dalvafen.ui.TimeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.view.TiUIView;

//声明这个类是一个代理类
@Kroll.proxy(creatableInModule = TiEseeCloudModule.class)
public class VrTimeBarProxy extends TiViewProxy implements TimeView.OnLabelTimeViewClick, TimeView.PlayOnClickListener, TimeView.OnTimeBarSlide {

    private TimeView mTimeView;
    private int textColor;
    private int backColor;
    private int lineColor;
    private int recordColor;
    private Calendar c;
    private String imgName;
    private int playButtonWidth;
    private int playButtonHeight;
    private int timeBarHeight;
    private int trigonColor;

    //创建一个视图
    @Override
    public TiUIView createView(Activity activity) {
        // 初始化TiUIView
        TiUIView view = new VrTimeBarView(this);
        view.getLayoutParams().autoFillsHeight = true;
        view.getLayoutParams().autoFillsWidth = true;

        return view;
    }

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);
        if (options.containsKey("textColor")) {
            Object[] rgb = (Object[]) options.get("textColor");
            textColor = Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]);
        }

        if (options.containsKey("backColor")) {
            Object[] rgb = (Object[]) options.get("backColor");
            backColor = Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]);
        }

        // Both keys must be present for either value to be taken. The inner view then applies them
        // only when the width is positive.
        if (options.containsKey("playButtonWidth")&&options.containsKey("playButtonHeight")) {
         playButtonWidth = (int) options.get("playButtonWidth");
         playButtonHeight= (int) options.get("playButtonHeight");
        }


        if (options.containsKey("lineColor")) {
            Object[] rgb = (Object[]) options.get("lineColor");
            lineColor = Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]);
        }

        if (options.containsKey("recordColor")) {
            Object[] rgb = (Object[]) options.get("recordColor");
            recordColor = Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]);
        }

        if(options.containsKey("timeBarHeight")){
            timeBarHeight = (int )options.get("timeBarHeight");
        }

        if(options.containsKey("trigonColor")){
            Object[] rgb = (Object[]) options.get("trigonColor");
            trigonColor =  Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]);
        }
        // The field already holds its default from its declaration, which runs during construction
        // before this method. An option given here replaces the default before the view passes it
        // to the TimeView constructor.
        if(options.containsKey("timeFormat")){
           timeFormat= options.getString("timeFormat");
        }
    }

    /**
     * Handles work sent from non-UI threads. Codes: 0 sets time from c, 1 adds list, 2 shows and 3
     * hides the progress bar, 4 resets, 5 applies imgName. Every case calls setResult so the
     * blocked sender can continue.
     */
    private Handler tiHandler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean processed = true;
            switch (msg.what) {
                case 0: {
                    mTimeView.setNowTime(c);
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 1: {
                    // list holds the last drawExistRecordPart call's search only.
                    mTimeView.addFileInfoList(createFileInfo(list));
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 2: {
                    mTimeView.showProgressBar();
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 3: {
                    mTimeView.hideProgressBar();
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 4: {
                    mTimeView.resetTimeBar();
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 5: {
                    // imgName is written by setPlayButtonBackImg before this message is sent.
                    mTimeView.setPlayButtonBackImg(imgName);
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                default: {
                    processed = false;
                }
            }
            return processed;
        }
    });

    private class VrTimeBarView extends TiUIView {
        public VrTimeBarView(TiViewProxy proxy) {
            super(proxy);

            // timeFormat is already final here because handleCreationDict has run, so the default
            // or the option is used.
            mTimeView = new TimeView(proxy.getActivity(),timeFormat);
            mTimeView.setPlayOnClickListener(VrTimeBarProxy.this);
            mTimeView.setOnTimeBarSlide(VrTimeBarProxy.this);
            mTimeView.setOnLabelTimeViewClick(VrTimeBarProxy.this);
            // The three colours are passed even when their keys were absent, in which case they
            // are 0.
            mTimeView.setNowTimeTextColor(textColor);
            mTimeView.setBackgroundColor(backColor);
            mTimeView.setTimeBarLineColor(lineColor);
            mTimeView.setFileInFoColor(recordColor);
            // A value of 0 means the option was not given. trigonColor can test against 0 because
            // Color.rgb sets full alpha; black, for example, is 0xFF000000 and not 0, so it is
            // still applied.
            if (playButtonWidth > 0) mTimeView.setPlayButtonHeightAndWidth(playButtonWidth, playButtonHeight);
            if (timeBarHeight > 0) mTimeView.setTimeBarHeight(timeBarHeight);
            if (trigonColor != 0) mTimeView.setTrigonColor(trigonColor);
            setNativeView(mTimeView);
        }

        @Override
        public void processProperties(KrollDict d) {
            super.processProperties(d);
        }
    }

    @Kroll.method
    public void showLoading() {
        if (TiApplication.isUIThread()) {
            mTimeView.showProgressBar();
        } else {
            TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(2));
        }
    }

    @Kroll.method
    public void hideLoading() {
        if (TiApplication.isUIThread()) {
            mTimeView.hideProgressBar();
        } else {
            TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(3));
        }
    }

    @Kroll.method
    public void reset() {
        if (TiApplication.isUIThread()) {
            mTimeView.resetTimeBar();
        } else {
            TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(4));
        }
    }

    @Kroll.method
    public void setRecordDate(HashMap rec) {
        long currentDate = 0;

        // currentDate must be an Integer count of seconds. A missing key leaves 0, and there is no
        // zero check, so the view is still set, to epoch 0.
        if (rec.containsKey("currentDate")) {
            currentDate = (Integer) rec.get("currentDate");
        }
        // Unlike TimeSliderProxy, no zone offset is removed; for example, 60 becomes 60000 ms
        // after the epoch.
        currentDate *= 1000;

        c = Calendar.getInstance();
        c.setTimeInMillis(currentDate);
        if (TiApplication.isUIThread()) {
            mTimeView.setNowTime(c);
        } else {
            TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(0));
        }
    }

    /**
     * Written by drawExistRecordPart and read by handler case 1 on the UI thread.
     */
    private ArrayList<HashMap<String, Long>> list = new ArrayList<>();

    @Kroll.method
    public void drawExistRecordPart(HashMap rec) {
        Object[] timeList = null;
        if (rec.containsKey("searchResult")) {
            timeList = (Object[]) rec.get("searchResult");
        }

        if (timeList == null) {
            Log.d("timeList", "searchResult is null");
        } else {
            HashMap data;
            // Only the latest search is kept. Items need integer fromTime and toTime in seconds,
            // which are widened to long so that ×1000 later does not overflow.
            list.clear();
            for (int i = 0; i < timeList.length; i++) {
                data = (HashMap) timeList[i];
                HashMap<String, Long> hash = new HashMap<>();
                int startTime = (int) data.get("fromTime");
                int endTime = (int) data.get("toTime");
                hash.put("startTime", (long) startTime);
                hash.put("endTime", (long) endTime);
                list.add(hash);
            }

            if (TiApplication.isUIThread()) {
                // The ranges are added without resetting the view first.
                mTimeView.addFileInfoList(createFileInfo(list));
            } else {
                TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(1));
            }

        }
    }

    ArrayList<FileInfo> fileInfoList = new ArrayList<>();

    private List<FileInfo> createFileInfo(ArrayList<HashMap<String, Long>> list) {
        List<FileInfo> listInfo = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // The GMT zone affects only how the calendar's fields are read; the instant set below
            // is plain epoch milliseconds. For example, startTime 3600 is 01:00 GMT.
            TimeZone gmtZone = TimeZone.getTimeZone("GMT+0");
            Calendar startCalendar = Calendar.getInstance(gmtZone);
            Calendar endCalendar = Calendar.getInstance(gmtZone);
            startCalendar.setTimeInMillis(list.get(i).get("startTime") * 1000);
            endCalendar.setTimeInMillis(list.get(i).get("endTime") * 1000);
            listInfo.add(new FileInfo(15, startCalendar, endCalendar));
        }
        return listInfo;
    }

    @Override
    public void onLabelTimeViewClick(View view) {
        if (hasListeners("labelClick")) {
            fireEvent("labelClick", null);
        }
    }

    @Override
    public void playOnClick(View view) {
        if (hasListeners("playButton")) {
            fireEvent("playButton", null);
        }
    }

    /**
     * Default label format in SimpleDateFormat pattern style, replaced by the timeFormat creation
     * option.
     */
    private String timeFormat = "yyyy-MM-dd HH:mm:ss";

    @Kroll.method
    public void setTimeFormat(String timeFormat) {
        // Goes straight to the view with no hand-off to the UI thread, and the timeFormat field
        // stays as it was.
        mTimeView.setTimeFormat(timeFormat);
    }

    @Override
    public void onTimeBarSlide(long newTime) {
        if (hasListeners("timeSliderTouchEnd")) {
            Calendar calendar = Calendar.getInstance();
            // The offsets are converted from milliseconds to seconds to match newTime. For
            // example, in a zone eight hours ahead with no DST, 28800 is added.
            long zone = calendar.get(Calendar.ZONE_OFFSET) / 1000, dst = calendar.get(Calendar.DST_OFFSET) / 1000;
            HashMap<String, Long> data = new HashMap<>();
            data.put("newTime", zone + dst + newTime);
            fireEvent("timeSliderTouchEnd", data);
        }

    }

    @Kroll.method
    public void setPlayButtonBackImg(String backImgName) {
        // Stored before dispatch because handler case 5 reads the field rather than the message.
        imgName = backImgName;
        if (TiApplication.isUIThread()) {
            mTimeView.setPlayButtonBackImg(imgName);
        } else {
            TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(5));
        }
    }
}
