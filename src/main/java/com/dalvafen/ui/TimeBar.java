package com.dalvafen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvafen.eseecloud.FileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A playback time bar: an hour of time scale around the current time, the recorded spans as bars,
 * and a marker at the centre. Dragging moves the time; on release the centre time is picked.
 */
public class TimeBar extends View {
	/** The time shown across the bar's width. */
	public static final long SPAN_MILLIS = 60 * 60 * 1000;
	private static final long MINUTE = 60 * 1000;

	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<FileInfo> mFileInfoList = new ArrayList<FileInfo>();
	private final SimpleDateFormat mScaleFormat = new SimpleDateFormat("HH:mm");
	private int mScaleColor = Color.GRAY;
	private int mTrigonColor = Color.RED;
	private int mFileInfoColor = Color.rgb(0x42, 0x85, 0xF4);
	/** Height of the span bars in px; 0 draws them half as high as the scale. */
	protected int mFileRectHeight;
	protected long mCurrentMillis = System.currentTimeMillis();
	private float mLastX;
	private TimePickedCallBack mTimePickedCallBack;
	private OnActionMoveCallback mOnActionMoveCallback;

	public TimeBar(Context context) {
		super(context);
	}

	public TimeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmScaleColor(int scaleColor) {
		mScaleColor = scaleColor;
		invalidate();
	}

	public void setTrigonColor(int trigonColor) {
		mTrigonColor = trigonColor;
		invalidate();
	}

	public void setFileInfoColor(int fileInfoColor) {
		mFileInfoColor = fileInfoColor;
		invalidate();
	}

	/** Keeps the time, not the calendar, which the caller may change afterwards. */
	public void setCurrentTime(Calendar calendar) {
		mCurrentMillis = calendar.getTimeInMillis();
		invalidate();
	}

	public void addFileInfoList(List<FileInfo> fileInfoList) {
		mFileInfoList.addAll(fileInfoList);
		invalidate();
	}

	/** Clears the spans. */
	public void reset() {
		mFileInfoList.clear();
		invalidate();
	}

	public void setTimeBarCallback(TimePickedCallBack timePickedCallBack) {
		mTimePickedCallBack = timePickedCallBack;
	}

	public void setOnActionMoveCallback(OnActionMoveCallback onActionMoveCallback) {
		mOnActionMoveCallback = onActionMoveCallback;
	}

	/**
	 * A drag to the left moves to later times, as the scale follows the finger. Release picks the
	 * centre time, in seconds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			mCurrentMillis -= (long) ((ev.getX() - mLastX) * SPAN_MILLIS / Math.max(getWidth(), 1));
			mLastX = ev.getX();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mTimePickedCallBack != null) {
				mTimePickedCallBack.onTimePickedCallback(mCurrentMillis / 1000);
			}
			break;
		default:
			break;
		}
		reportAction(ev);
		return true;
	}

	/** While dragging, tells the centre time and the times at the edges, in millis. */
	protected void reportAction(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE && mOnActionMoveCallback != null) {
			mOnActionMoveCallback.onActionMove(ev, mCurrentMillis, mCurrentMillis - SPAN_MILLIS / 2,
					mCurrentMillis + SPAN_MILLIS / 2);
		}
	}

	/** Room kept above the scale, in px. */
	protected int getTopSpace() {
		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float bottom = getHeight();
		float top = getTopSpace();
		float height = bottom - top;
		long left = mCurrentMillis - SPAN_MILLIS / 2;
		float pxPerMilli = width / SPAN_MILLIS;

		mPaint.setColor(mFileInfoColor);
		float rectTop = bottom - (mFileRectHeight > 0 ? mFileRectHeight : height / 2);
		for (FileInfo fileInfo : mFileInfoList) {
			float start = (fileInfo.startTime.getTimeInMillis() - left) * pxPerMilli;
			float end = (fileInfo.endTime.getTimeInMillis() - left) * pxPerMilli;
			if (end > 0 && start < width) {
				canvas.drawRect(Math.max(start, 0), rectTop, Math.min(end, width), bottom, mPaint);
			}
		}

		float dp = getResources().getDisplayMetrics().density;
		mPaint.setColor(mScaleColor);
		mPaint.setTextSize(11 * dp);
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawLine(0, bottom - 1, width, bottom - 1, mPaint);
		for (long t = (left / MINUTE + 1) * MINUTE; t < left + SPAN_MILLIS; t += MINUTE) {
			float x = (t - left) * pxPerMilli;
			boolean major = t % (10 * MINUTE) == 0;
			float tick = Math.min(major ? 12 * dp : 6 * dp, height / 2);
			canvas.drawLine(x, bottom, x, bottom - tick, mPaint);
			if (major) {
				canvas.drawText(mScaleFormat.format(t), x, bottom - tick - 2 * dp, mPaint);
			}
		}

		mPaint.setColor(mTrigonColor);
		float centre = width / 2;
		float size = 6 * dp;
		canvas.drawLine(centre, top, centre, bottom, mPaint);
		Path trigon = new Path();
		trigon.moveTo(centre - size, top);
		trigon.lineTo(centre + size, top);
		trigon.lineTo(centre, top + size * 1.5f);
		trigon.close();
		canvas.drawPath(trigon, mPaint);
	}

	public interface TimePickedCallBack {
		void onTimePickedCallback(Long timeInSeconds);
	}

	public interface OnActionMoveCallback {
		void onActionMove(MotionEvent ev, long timeInMillis, long leftTime, long rightTime);
	}
}
