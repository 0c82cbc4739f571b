/*
 * Builds TimeSliderProxy and VrTimeBarProxy as Titanium does, through handleCreationDict and
 * createView, shows the view in an activity and checks it by rendering pixels and by injecting
 * drags. The tests expect each bar to span one hour across its width, centred on the current time.
 * A time s seconds away then sits at width/2 + s*width/3600, and a drag of dx pixels moves the
 * time by dx*3600/width seconds. Events from the listened names go into one list as name and data,
 * and the default time zone is restored after each test.
 */
package com.dalvafen.eseecloud;

import static com.dalvafen.eseecloud.TiEseeCloudModuleTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvafen.ui.TimeView;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Both time bars through their proxies, created as Titanium creates them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeBarViewsTest {
    /**
     * Base time in seconds. SPANS run from 1200 to 600 s before it and from 300 to 900 s after it;
     * LATER_SPAN runs from 1200 to 1500 s after.
     */
    private static final int T = 1700000000;
    private static final Object[] SPANS = {map("fromTime", T - 1200, "toTime", T - 600), map("fromTime", T + 300, "toTime", T + 900)};
    private static final Object[] LATER_SPAN = {map("fromTime", T + 1200, "toTime", T + 1500)};
    private final TimeZone zone = TimeZone.getDefault();
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Listeners are added before the creation dict is applied; idling the main looper lets layout
     * run so the view has its width and height.
     */
    private View show(KrollProxy proxy, KrollDict options, String... listened) {
        for (String event : listened) {
            proxy.addEventListener(event, data -> events.add(event + " " + data));
        }
        proxy.handleCreationDict(options);
        View view = ((org.appcelerator.titanium.proxy.TiViewProxy) proxy).createView(activity).getNativeView();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Renders the whole view into a fresh bitmap; x and y are truncated to int.
     */
    private static int pixel(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    /** A touch at from, two equal moves, and release at to, along the bottom of the view. */
    private static void drag(View view, float from, float to) {
        // 5 px above the bottom edge; y stays the same throughout, so only x changes.
        float y = view.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** x of a time that lies seconds away from the centre time. */
    private static float x(View bar, int seconds) {
        // On a 360 px bar, -900 s gives 180 - 900*360/3600 = 180 - 90 = 90.
        return bar.getWidth() / 2f + seconds * bar.getWidth() / 3600f;
    }

    private static KrollDict sliderOptions() {
        return new KrollDict(map("dateTimeFontSize", 14, "mainZoneHeight", 20, "dateTimeColor", new Object[] {0, 0, 0},
                "mainZoneColor", new Object[] {0, 200, 0}, "timeLineColor", new Object[] {0, 0, 255}));
    }

    @Test
    public void timeSliderDrawsSpansAndReportsTheTimeUnderTheFinger() {
        TimeSliderProxy proxy = new TimeSliderProxy();
        View bar = show(proxy, sliderOptions(), "timeSliderTouchBegin", "timeSliderTouchEnd");
        proxy.setRecordDate(map("newTime", T));
        proxy.drawExistRecordPart(map("searchResult", SPANS));
        float bottom = bar.getHeight() - 3;
        // -900 s and +600 s fall inside the two spans, -300 s falls in the gap between them, and
        // 25 px above the bottom is above the 20 px main zone.
        assertEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, -900), bottom));
        assertEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, 600), bottom));
        assertNotEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, -300), bottom));
        assertNotEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, -900), bottom - 25));

        // A drag that doesn't move reports the unchanged time at touch end; touch begin carries no
        // data.
        drag(bar, 100, 100);
        assertEquals("[timeSliderTouchBegin null, timeSliderTouchEnd {newTime=" + T + "}]", events.toString());
        // With the centre an hour later, the x of -900 s now shows T+2700, outside every span.
        proxy.changeTimeSliderTime(map("newTime", T + 3600));
        assertNotEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, -900), bottom));

        // reset clears the spans, so after the date is set again only LATER_SPAN is drawn.
        proxy.reset();
        proxy.setRecordDate(map("newTime", T));
        assertNotEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, -900), bottom));
        proxy.drawExistRecordPart(map("searchResult", LATER_SPAN));
        // 1330 s lies inside LATER_SPAN.
        assertEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, 1330), bottom));
        assertNotEquals(Color.rgb(0, 200, 0), pixel(bar, x(bar, -900), bottom));
    }

    @Test
    public void timeSliderDragLeftPicksALaterTime() {
        TimeSliderProxy proxy = new TimeSliderProxy();
        View bar = show(proxy, sliderOptions(), "timeSliderTouchEnd");
        proxy.setRecordDate(map("newTime", T));
        drag(bar, 200, 120);
        // Dragging 80 px left moves the time 80*3600/width seconds later, using integer division;
        // on a 360 px bar that is 800.
        assertEquals("[timeSliderTouchEnd {newTime=" + (T + 80 * 3600 / bar.getWidth()) + "}]", events.toString());
    }

    /**
     * Formats epoch seconds in the given zone, for comparison with the bar's labels.
     */
    private static String time(String format, TimeZone zone, long seconds) {
        SimpleDateFormat sf = new SimpleDateFormat(format);
        sf.setTimeZone(zone);
        return sf.format(seconds * 1000);
    }

    @Test
    public void vrTimeBarShowsItsOptionsAndTimesAndReportsTaps() {
        VrTimeBarProxy proxy = new VrTimeBarProxy();
        TimeView view = (TimeView) show(proxy, new KrollDict(map("textColor", new Object[] {10, 20, 30},
                "backColor", new Object[] {250, 250, 250}, "lineColor", new Object[] {0, 0, 255},
                "recordColor", new Object[] {255, 150, 0}, "trigonColor", new Object[] {200, 0, 0},
                "timeBarHeight", 90, "playButtonWidth", 48, "playButtonHeight", 40, "timeFormat", "HH:mm:ss")),
                "labelClick", "playButton");
        // The named child views are looked up by resource id in the app package.
        View button = find(view, "imageButton1");
        View bar = find(view, "timebar");
        assertEquals(48, button.getWidth());
        assertEquals(40, button.getHeight());
        assertEquals(90, bar.getHeight());
        assertEquals(Color.rgb(10, 20, 30), ((TextView) find(view, "timetext")).getCurrentTextColor());
        long now = view.getNowTime().getTimeInMillis() / 1000;
        // The side labels show half an hour on either side of the centre, in the default zone.
        assertEquals(time("HH:mm:ss", TimeZone.getDefault(), now - 1800), text(view, "textView1"));
        assertEquals(time("HH:mm:ss", TimeZone.getDefault(), now + 1800), text(view, "textView2"));

        proxy.setRecordDate(map("currentDate", T));
        // setRecordDate takes seconds; the centre label formats them in UTC, while the side labels
        // use the default zone.
        assertEquals(T * 1000L, view.getNowTime().getTimeInMillis());
        assertEquals(time("HH:mm:ss", TimeZone.getTimeZone("UTC"), T), text(view, "timetext"));
        assertEquals(time("HH:mm:ss", TimeZone.getDefault(), T - 1800), text(view, "textView1"));
        assertEquals(time("HH:mm:ss", TimeZone.getDefault(), T + 1800), text(view, "textView2"));
        // A new format takes effect only at the next setRecordDate; until then the old text stays.
        proxy.setTimeFormat("yyyy/MM/dd HH:mm");
        assertEquals(time("HH:mm:ss", TimeZone.getTimeZone("UTC"), T), text(view, "timetext"));
        proxy.setRecordDate(map("currentDate", T));
        assertEquals(time("yyyy/MM/dd HH:mm", TimeZone.getTimeZone("UTC"), T), text(view, "timetext"));

        proxy.drawExistRecordPart(map("searchResult", SPANS));
        // The record colour at a span's x, and the trigon colour near the top of the centre line.
        assertEquals(Color.rgb(255, 150, 0), pixel(bar, x(bar, -900), bar.getHeight() - 3));
        assertEquals(Color.rgb(200, 0, 0), pixel(bar, x(bar, 0), 2));
        proxy.reset();
        proxy.drawExistRecordPart(map("searchResult", LATER_SPAN));
        // After reset, the earlier span is no longer drawn.
        assertNotEquals(Color.rgb(255, 150, 0), pixel(bar, x(bar, -900), bar.getHeight() - 3));

        proxy.showLoading();
        assertEquals(View.VISIBLE, find(view, "progressBar1").getVisibility());
        assertEquals(View.VISIBLE, find(view, "progressBar2").getVisibility());
        proxy.hideLoading();
        assertEquals(View.INVISIBLE, find(view, "progressBar1").getVisibility());
        assertEquals(View.INVISIBLE, find(view, "progressBar2").getVisibility());

        proxy.setPlayButtonBackImg("play_button_pressed");
        // Samples the new background bitmap at 24,24, half the 48 px button width.
        assertEquals(Color.rgb(0x1B, 0x5E, 0x20), ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(24, 24));

        find(view, "labelview").performClick();
        button.performClick();
        // Each tap fires its event once, in the order of the clicks.
        assertEquals("[labelClick null, playButton null]", events.toString());
    }

    @Test
    public void vrTimeBarDragRightPicksAnEarlierTime() {
        TimeZone shanghai = TimeZone.getTimeZone("Asia/Shanghai");
        // The zone is set so that the offsets added to the event's time are known.
        TimeZone.setDefault(shanghai);
        VrTimeBarProxy proxy = new VrTimeBarProxy();
        TimeView view = (TimeView) show(proxy, new KrollDict(map()), "timeSliderTouchEnd");
        proxy.setRecordDate(map("currentDate", T));
        proxy.drawExistRecordPart(map("searchResult", SPANS));
        // Dragging 80 px right moves the time earlier by 80*3600/width seconds.
        drag(view, 100, 180);
        // The drag must not leave the default zone changed.
        assertEquals(shanghai, TimeZone.getDefault());
        int moved = 80 * 3600 / view.getWidth();
        Calendar now = Calendar.getInstance();
        long offsets = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 1000;
        // newTime is the UTC time plus the zone and DST offsets in seconds, for example 28800 in
        // Shanghai, while timetext shows the UTC time itself.
        assertEquals("[timeSliderTouchEnd {newTime=" + (T - moved + offsets) + "}]", events.toString());
        assertEquals(time("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"), T - moved), text(view, "timetext"));
        assertEquals(time("HH:mm:ss", TimeZone.getDefault(), T - moved - 1800), text(view, "textView1"));
    }

    private static View find(View view, String id) {
        return view.findViewById(view.getResources().getIdentifier(id, "id", view.getContext().getPackageName()));
    }

    private static String text(View view, String id) {
        return ((TextView) find(view, id)).getText().toString();
    }
}
