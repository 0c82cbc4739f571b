/*
 * Adds the current date and time as text above the base bar's centre marker. The text size sets
 * the room reserved above the scale, and every touch goes to this class's own single-argument
 * callback.
 */
package com.dalvafen.eseecloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;

/**
 * The TimeSlider's bar: the playback time bar with the current time written above its centre, and
 * every touch reported.
 */
public class TimeBar extends com.dalvafen.ui.TimeBar {
    private final SimpleDateFormat mMiddleTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int mMiddleTimeColor;
    private float mMiddleTimeFontSize;
    private OnActionMoveCallback mOnActionMoveCallback;

    public TimeBar(Context context) {
        super(context);
    }

    public void setmFileInfoColor(int fileInfoColor) {
        setFileInfoColor(fileInfoColor);
    }

    /**
     * The value is in px; 0 returns the bars to half the scale's height.
     */
    public void setmFileRectHeight(int fileRectHeight) {
        mFileRectHeight = fileRectHeight;
        invalidate();
    }

    public void setmMiddleTimeColor(int middleTimeColor) {
        mMiddleTimeColor = middleTimeColor;
        invalidate();
    }

    /** The size in sp. */
    public void setmMiddleTimeFontSize(int middleTimeFontSize) {
        // Converts sp to px; for example, 12 sp at a scale of 2 gives 24 px, so getTopSpace
        // becomes 36.
        mMiddleTimeFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, middleTimeFontSize,
                getResources().getDisplayMetrics());
        invalidate();
    }

    /** Redraws the spans where the current time puts them. */
    public void updateFileListPos() {
        invalidate();
    }

    public void setOnActionMoveCallback(OnActionMoveCallback onActionMoveCallback) {
        mOnActionMoveCallback = onActionMoveCallback;
    }

    @Override
    protected void reportAction(MotionEvent ev) {
        // Replaces the base report, so down, move and up all arrive here and the base's timed
        // callback is not called.
        if (mOnActionMoveCallback != null) {
            mOnActionMoveCallback.onActionMove(ev);
        }
    }

    @Override
    protected int getTopSpace() {
        return (int) (mMiddleTimeFontSize * 1.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mPaint is shared with the base onDraw, so colour, size and alignment are set again on
        // each draw.
        mPaint.setColor(mMiddleTimeColor);
        mPaint.setTextSize(mMiddleTimeFontSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits one font size below the top, inside the reserved room.
        canvas.drawText(mMiddleTimeFormat.format(mCurrentMillis), getWidth() / 2f, mMiddleTimeFontSize, mPaint);
    }

    public interface OnHandTouchCallback {
        void onHandTouchTimebar(MotionEvent ev);
    }

    public interface OnActionMoveCallback {
        void onActionMove(MotionEvent ev);
    }
}
