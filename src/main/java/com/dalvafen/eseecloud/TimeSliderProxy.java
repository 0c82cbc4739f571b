/*
 * Exposes a native TimeBar as a Titanium view that shows a current time and the recorded ranges
 * from a search. Creation options are turned into colours and sizes on the proxy, and the inner
 * view copies them onto the bar when it is built, so they must be read first. The script methods
 * act on the bar directly on the UI thread. From any other thread they leave their input in the
 * shared fields c or list and send a blocking message to a main-looper handler that reads those
 * fields. The bar's touch-down and time-picked callbacks come back to script as
 * timeSliderTouchBegin and timeSliderTouchEnd events.
 */
package com.dalvafen.eseecloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.view.TiUIView;

//声明这个类是一个代理类
@Kroll.proxy(creatableInModule = TiEseeCloudModule.class)
public class TimeSliderProxy extends TiViewProxy implements TimeBar.OnHandTouchCallback, TimeBar.OnActionMoveCallback, TimeBar.TimePickedCallBack {

    private static final String LCAT = "TimebarProxy";

    private TimeBar mBar;
    private Context context;
    private int timeLineColor;
    private int mainZoneColor;
    private int mainZoneHeight;
    private int dateTimeFontSize;
    private int dateTimeColor;
    private Calendar c;

    //创建一个视图
    @Override
    public TiUIView createView(Activity activity) {
        // 初始化TiUIView
        TiUIView view = new TimeSliderView(this);
        view.getLayoutParams().autoFillsHeight = true;
        view.getLayoutParams().autoFillsWidth = true;

        return view;
    }

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        dateTimeFontSize = options.getInt("dateTimeFontSize");

        mainZoneHeight = options.getInt("mainZoneHeight");

        // Each colour option is read as an array whose first three items are red, green and blue
        // integers for Color.rgb. No key is checked with containsKey, so a missing colour gives
        // null here and the indexing throws.
        Object[] dateTimeRgb = (Object[]) options.get("dateTimeColor");
        dateTimeColor = Color.rgb((int) dateTimeRgb[0], (int) dateTimeRgb[1], (int) dateTimeRgb[2]);

        Object[] mainZoneRgb = (Object[]) options.get("mainZoneColor");
        mainZoneColor = Color.rgb((int) mainZoneRgb[0], (int) mainZoneRgb[1], (int) mainZoneRgb[2]);

        Object[] timeLineRgb = (Object[]) options.get("timeLineColor");
        timeLineColor = Color.rgb((int) timeLineRgb[0], (int) timeLineRgb[1], (int) timeLineRgb[2]);
    }

    /**
     * Runs on the main looper so TimeBar is only touched from the UI thread. Code 0 applies c,
     * code 1 redraws list and code 2 resets, matching the obtainMessage calls below. Each case
     * must call setResult, because sendBlockingMainMessage keeps the calling thread waiting until
     * it does.
     */
    private Handler tiHandler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean processed = true;
            switch (msg.what) {
                case 0: {//设置当前时间
                    // c is filled in by setRecordDate before the message is sent.
                    mBar.setCurrentTime(c);
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 1: {
                    mBar.reset();
                    // list holds the last drawExistRecordPart call's search only. reset empties the
                    // bar, then that search is drawn.
                    mBar.addFileInfoList(createFileInfo(list));
                    mBar.updateFileListPos();
                    AsyncResult result = (AsyncResult) msg.obj;
                    result.setResult(null);
                }
                break;
                case 2: {
                    mBar.reset();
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

    @Override
    public void onActionMove(MotionEvent ev) {

        // Only ACTION_DOWN is forwarded; every other action is ignored.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                if (hasListeners("timeSliderTouchBegin")) {
                    fireEvent("timeSliderTouchBegin", null);
                }
            }
            break;
        }
    }

    @Override
    public void onTimePickedCallback(Long pickTime) {
        if (hasListeners("timeSliderTouchEnd")) {
            Calendar calendar = Calendar.getInstance();
            HashMap<String, Long> data = new HashMap<>();

            // pickTime is in seconds, so the millisecond offsets are divided by 1000 before
            // adding. For example, in a zone eight hours ahead with no DST it gains 28800. This
            // undoes the subtraction in setRecordDate, so script gets back times on the same scale
            // it sends.
            data.put("newTime", pickTime +
                    calendar.get(Calendar.DST_OFFSET) / 1000 + calendar.get(Calendar.ZONE_OFFSET) / 1000);
            fireEvent("timeSliderTouchEnd", data);
        }
    }

    @Override
    public void onHandTouchTimebar(MotionEvent ev) {

    }

    /**
     * Built from createView. It stores the activity in context, creates the TimeBar, applies the
     * creation colours and sizes, and registers the proxy for the bar's callbacks.
     */
    private class TimeSliderView extends TiUIView {
        public TimeSliderView(TiViewProxy proxy) {
            super(proxy);

            context = proxy.getActivity();
            mBar = new TimeBar(context);
            mBar.setmScaleColor(timeLineColor);
            mBar.setmFileInfoColor(mainZoneColor);
            mBar.setmFileRectHeight(mainZoneHeight);
            mBar.setmMiddleTimeColor(dateTimeColor);
            mBar.setmMiddleTimeFontSize(dateTimeFontSize);
            mBar.setTimeBarCallback(TimeSliderProxy.this);
            mBar.setOnActionMoveCallback(TimeSliderProxy.this);
            setNativeView(mBar);
        }

        @Override
        public void processProperties(KrollDict d) {
            super.processProperties(d);
        }
    }

    @Kroll.method
    public void reset() {
        if (TiApplication.isUIThread()) {
            mBar.reset();
        } else {
            TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(2));
        }
    }

    @Kroll.method
    public void setRecordDate(HashMap rec) {
        long currentDate = 0;

        // newTime must arrive as an Integer count of seconds. A missing key or a value of 0 leaves
        // the bar unchanged.
        if (rec.containsKey("newTime")) {
            currentDate = (Integer) rec.get("newTime");
        }

        if (currentDate != 0) {
            // The seconds are turned into milliseconds, and then the current zone and DST offset
            // is removed. For example, newTime 1000 in a zone eight hours ahead becomes 1000000 −
            // 28800000 ms.
            currentDate *= 1000;
            // A fresh Calendar is stored in the field so that handler case 0 can read it from the
            // UI thread.
            c = Calendar.getInstance();
            currentDate -= (c.get(Calendar.ZONE_OFFSET));
            currentDate -= (c.get(Calendar.DST_OFFSET));
            c.setTimeInMillis(currentDate);
            if (TiApplication.isUIThread()) {
                mBar.setCurrentTime(c);
            } else {
                TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(0));
            }
        }
    }

    /**
     * Shared with handler case 1, which reads it after this thread has filled it.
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
            // Clearing first means only this search is drawn. Each item must be a map with integer
            // fromTime and toTime in seconds. These are stored as long so that the later ×1000 in
            // createFileInfo is done in long and does not overflow int.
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

            // The bar is reset, the ranges are added and then positioned, the same sequence as
            // handler case 1.
            if (TiApplication.isUIThread()) {
                mBar.reset();
                mBar.addFileInfoList(createFileInfo(list));
                mBar.updateFileListPos();
            } else {
                TiMessenger.sendBlockingMainMessage(tiHandler.obtainMessage(1));
            }

        }
    }

    @Kroll.method
    public void changeTimeSliderTime(HashMap rec) {
        // Same as setRecordDate, so it reads the newTime key as well.
        setRecordDate(rec);
    }

    ArrayList<FileInfo> fileInfoList = new ArrayList<>();
    //将从云端的数据转换成时间轴的数据

    private List<FileInfo> createFileInfo(ArrayList<HashMap<String, Long>> list) {
        List<FileInfo> listInfo = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Log.d("listInfo", "他妈的为什么不打印出来");
            Calendar startCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            // Seconds become milliseconds, shifted back by the zone and DST offset taken from the
            // present moment rather than from the record's own date. For example, startTime 3600
            // with a +8h zone becomes 3600000 − 28800000 ms.
            startCalendar.setTimeInMillis(list.get(i).get("startTime") * 1000 - now.get(Calendar.ZONE_OFFSET)
                    - now.get(Calendar.DST_OFFSET));
            endCalendar.setTimeInMillis(list.get(i).get("endTime") * 1000 - now.get(Calendar.ZONE_OFFSET)
                    - now.get(Calendar.DST_OFFSET));
            listInfo.add(new FileInfo(15, startCalendar, endCalendar));
        }
        return listInfo;
    }

}
