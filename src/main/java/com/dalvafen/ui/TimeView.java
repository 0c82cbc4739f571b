/*
 * Wraps a TimeBar in an inflated layout that also holds a centre time text, left and right time
 * labels, a label text, a play button and two progress bars, and relays their events to listeners
 * the caller sets. setNowTime stores a copy of the time, shows it in UTC with timeFormat, moves
 * the TimeBar to it and sets the side labels half a TimeBar span before and after it. While the
 * bar is dragged, TimeBar calls onActionMove, which runs setNowTime and then overwrites the side
 * labels with the bounds TimeBar reports; a picked time goes out through OnTimeBarSlide. Views are
 * looked up by resource name and the context is cast to Activity.
 */
package com.dalvafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvafen.eseecloud.FileInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeView extends RelativeLayout implements View.OnClickListener,TimeBar.TimePickedCallBack,TimeBar.OnActionMoveCallback {

	private RelativeLayout mRelativeLayout;
	private TimeBar mTimeBar;
	private TextView mLabelTextView;
	private TextView mNowTimeTextView;
	private Calendar mNowCalendar;
	private ImageButton playButton;
	private TextView timeTextView_1;
	private TextView timeTextView_2;
	private ProgressBar mProgressBar_1;
	private ProgressBar mProgressBar_2;

	private TranslateAnimation mTranslateAnimation_1;
	private TranslateAnimation mTranslateAnimation_2;
	private AnimationSet mAnimationSet;
	private String timeFormat =  "yyyy-MM-dd HH:mm:ss";
	
	
	private final Context mContext;
	
	private OnTimeBarSlide mOnTimeBarSlide;
	
	private OnLabelTimeViewClick mOnLabelTimeViewClick;
	
	private PlayOnClickListener mPlayOnClickListener;
	
	/**
	 * The timeFormat field initializer has already run when init is called here, so the default
	 * pattern is used.
	 */
	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(timeFormat);
	}
	
	/**
	 * A null or invalid pattern fails inside setNowTime, which init calls.
	 */
	public TimeView(Context context,String timeFormat) {
		super(context);
		this.mContext = context;
		init(timeFormat);
	}
	
	/**
	 * 初始化
	 */
	private void init(String mTimeFormat){
		timeFormat = mTimeFormat;
		Resources mResources = mContext.getResources();
		String pkName = mContext.getPackageName();
		// The cast throws for any context that is not an Activity, such as the application
		// context.
		Activity mActivity = (Activity) mContext;
		LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
		// Each name looked up here and below must exist in the app's resources; getIdentifier
		// returns 0 for a name it cannot find.
		mRelativeLayout =  (RelativeLayout) mLayoutInflater.inflate(
				mResources.getIdentifier("timeview", "layout", pkName), null);
		addView(mRelativeLayout);
		mTimeBar = (TimeBar) mRelativeLayout.findViewById(mResources.getIdentifier("timebar", "id", pkName));
		// TimeView registers itself so that picks and drags on the bar reach onTimePickedCallback
		// and onActionMove.
		mTimeBar.setTimeBarCallback(this);
		mTimeBar.setOnActionMoveCallback(this);
		mLabelTextView = (TextView) mRelativeLayout.findViewById(mResources.getIdentifier("labelview", "id", pkName));
		mLabelTextView.setOnClickListener(this);
		
		mNowTimeTextView = (TextView) mRelativeLayout.findViewById(mResources.getIdentifier("timetext", "id", pkName));
		timeTextView_1 = (TextView) mRelativeLayout.findViewById(mResources.getIdentifier("textView1", "id", pkName));
		timeTextView_2 = (TextView) mRelativeLayout.findViewById(mResources.getIdentifier("textView2", "id", pkName));
		playButton = (ImageButton) mRelativeLayout.findViewById(mResources.getIdentifier("imageButton1", "id", pkName));
		mProgressBar_1 = (ProgressBar) mRelativeLayout.findViewById(mResources.getIdentifier("progressBar1", "id", pkName));
		mProgressBar_2 = (ProgressBar) mRelativeLayout.findViewById(mResources.getIdentifier("progressBar2", "id", pkName));
		playButton.setOnClickListener(this);
		Calendar timeBarNowTimeCalendar = Calendar.getInstance();
		setNowTime(timeBarNowTimeCalendar);
		// setNowTime has already stored its own copy and set these labels, so shifting this
		// calendar recomputes the same label values without moving the stored time.
		timeBarNowTimeCalendar.setTimeInMillis(timeBarNowTimeCalendar.getTimeInMillis()-TimeBar.SPAN_MILLIS/2);
		setLeftTimeText(timeBarNowTimeCalendar);
		timeBarNowTimeCalendar.setTimeInMillis(timeBarNowTimeCalendar.getTimeInMillis()+TimeBar.SPAN_MILLIS);
		setRightTimeText(timeBarNowTimeCalendar);
		
		mTranslateAnimation_1 = 
		new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF,0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, -0.2f);
		
		mTranslateAnimation_2 = 
				new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						TranslateAnimation.RELATIVE_TO_SELF,0.0f, 
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
						TranslateAnimation.RELATIVE_TO_SELF, 0.2f);
		
		// Repeat count 2 makes the upward shift by 20% of the button's height play three times,
		// one second each, when the play button is clicked.
		mTranslateAnimation_1.setDuration(1000);
		mTranslateAnimation_1.setRepeatCount(2);
		// The true argument makes the set share one interpolator among its animations.
		mAnimationSet = new AnimationSet(true);
		mAnimationSet.addAnimation(mTranslateAnimation_1);
	}
	
	
	/**
	 * 设置label地点的文字
	 * @param str
	 */
	public void setLabelText(String str){
		mLabelTextView.setText(str);
	}
	
	/**
	 * 设置现在时间的文字,只是改变显示的文字
	 * @param nowTime
	 */
	public void setNowTimeText(String nowTime){
		
		mNowTimeTextView.setText(nowTime);
	}
	
	/**
	 * 设置现在的时间,不仅仅会改变显示的文字，还会跟着改变整个Timebar
	 * @param mCalendar
	 */
	public void setNowTime(Calendar mCalendar){
		// A clone is stored so later changes to the caller's calendar do not move the stored time.
		mNowCalendar = (Calendar) mCalendar.clone();
		SimpleDateFormat sf = new SimpleDateFormat(timeFormat);
		// The centre text is formatted in UTC, while setLeftTimeText and setRightTimeText use the
		// device's default zone.
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = sf.format(mCalendar.getTime());
		mNowTimeTextView.setText(str);
		// Every call, including each drag step from onActionMove, also pushes the time into the
		// TimeBar.
		mTimeBar.setCurrentTime(mNowCalendar);
		// The side labels are worked out on a copy, so the caller's calendar and the stored time
		// stay: for 12:00:00 the left label shows 11:30:00, then +60 min gives 12:30:00 on the right.
		mCalendar = (Calendar) mCalendar.clone();
		mCalendar.setTimeInMillis(mCalendar.getTimeInMillis()-TimeBar.SPAN_MILLIS/2);
		setLeftTimeText(mCalendar);
		mCalendar.setTimeInMillis(mCalendar.getTimeInMillis()+TimeBar.SPAN_MILLIS);
		setRightTimeText(mCalendar);
		
		
	}
	
	/**
	 * 设置时间格式
	 * @param mTimeFormat
	 */
	public void setTimeFormat(String mTimeFormat){
		// Only later setNowTime calls use the new pattern; the text already shown is not
		// reformatted.
		timeFormat=mTimeFormat;
	}
	
	/**
	 * 返回现在的时间
	 * @return
	 */
	public Calendar getNowTime(){
		// Returns the stored calendar itself, so a caller that changes it changes the time later
		// returned here without updating the views.
		return mNowCalendar;
	}
	
	public String getNowTimeText(){
		
		// May differ from getNowTime after setNowTimeText, which changes only the text.
		return mNowTimeTextView.getText().toString();
	}
	
	/**
	 * 显示TimeBar左右两边的ProgressBar
	 */
	public void showProgressBar(){
		
		mProgressBar_1.setVisibility(View.VISIBLE);
		mProgressBar_2.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * 隐藏TimeBar左右两边的ProgressBar
	 */
	
	public void hideProgressBar(){
	
		mProgressBar_1.setVisibility(View.INVISIBLE);
		mProgressBar_2.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * 设置TimeView的背景色
	 */
	@Override
	public void setBackgroundColor(int mTimeViewBackgroundColor){
		// Colors the inflated child layout rather than the TimeView itself.
		mRelativeLayout.setBackgroundColor(mTimeViewBackgroundColor);
	}
	
	
	/**
	 * 设置TimeBar的线条颜色
	 * @param mTimeBarLineColor
	 */
	public void setTimeBarLineColor(int mTimeBarLineColor){
		mTimeBar.setmScaleColor(mTimeBarLineColor);
	}
	
	
	/**
	 * 设置游标的颜色
	 * @param mTrigonColor
	 */
	public void setTrigonColor(int mTrigonColor){
		mTimeBar.setTrigonColor(mTrigonColor);
	}
	
	/**
	 * 设置TimeView各文字的颜色
	 * @param mTimeBarTextColor
	 */
	public void setNowTimeTextColor(int mTimeBarTextColor){
		
		mLabelTextView.setTextColor(mTimeBarTextColor);
		// The play button and the TimeBar keep their colors.
		mNowTimeTextView.setTextColor(mTimeBarTextColor);
		timeTextView_1.setTextColor(mTimeBarTextColor);
		timeTextView_2.setTextColor(mTimeBarTextColor);
		
		
	}
	
	/**
	 * 设置timeBar左边的时间
	 * @param mCalendar
	 */
	
	public void setLeftTimeText(Calendar mCalendar){
		// Uses a fixed pattern that ignores timeFormat and shows only the time of day, so a span
		// crossing midnight shows no date.
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
		String str = sf.format(mCalendar.getTime());
		timeTextView_1.setText(str);
	}
	
	/**
	 * 设置timeBar右边的时间
	 * @param mCalendar
	 */
	public void setRightTimeText(Calendar mCalendar){
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
		String str = sf.format(mCalendar.getTime());
		timeTextView_2.setText(str);
	}
	
	/**
	 * 添加模式色块集合
	 * @param mfileInfoList
	 */
	public void addFileInfoList(List<FileInfo> mfileInfoList){
		mTimeBar.addFileInfoList(mfileInfoList);
	}
	
	
	/**
	 * 返回初始值
	 */
	public void resetTimeBar(){
		mTimeBar.reset();
	}
	
	
	/**
	 * 设置TimeBar的高度,单位是px
	 */
	public void setTimeBarHeight(int mTimeBarHeight){
		// The new params replace any rules the TimeBar had from its layout, so it is re-aligned to
		// the bottom at full width with the given pixel height.
		LayoutParams params=  new LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,mTimeBarHeight));	
		params.addRule(ALIGN_PARENT_BOTTOM, 1);
		mTimeBar.setLayoutParams(params);
		
	}
	
	/**
	 * 设置TimeView中间游标按钮的高度和宽度
	 * @param width
	 * @param height
	 */
	public void setPlayButtonHeightAndWidth(int width,int height){
		
		// ViewGroup.LayoutParams takes width first, matching the argument order; the button is
		// centred above the TimeBar by its id, replacing its earlier layout rules.
		LayoutParams params=  new LayoutParams(new ViewGroup.LayoutParams(width,height));	
		params.addRule(CENTER_HORIZONTAL, 1);
		params.addRule(ABOVE, mTimeBar.getId());
		playButton.setLayoutParams(params);
	}
	
	/**
	 * 设置模式色块的颜色
	 */
	public void setFileInFoColor(int mfileInfoColor){
		mTimeBar.setFileInfoColor(mfileInfoColor);
	}
	
	/**
	 * 设置播放按钮背景图
	 * @param imagePath
	 */
	public void setPlayButtonBackImg(String imagePath){
		Resources mResources = mContext.getResources();
		String pkName = mContext.getPackageName();
		// The name is looked up among drawables; a name with no match gives id 0.
		playButton.setBackgroundResource(mResources.getIdentifier(imagePath, "drawable", pkName));
	}
	
	
	/**
	 * 将sp值转换为px值，保证文字大小不变
	 *
	 * @param spValue
	 * @return
	 */
	private int sp2px(Context context, float spValue) {
	    final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (spValue * scaledDensity + 0.5f);
	}
	
	
	@Override
	public void onClick(View v) {
		// The two ids are checked separately, and the play animation starts whether or not a
		// listener is set.
		if(v.getId()==playButton.getId()){
			if(mPlayOnClickListener!=null){
				mPlayOnClickListener.playOnClick(v);
			}
			playButton.startAnimation(mAnimationSet);
		}
		if(v.getId()==mLabelTextView.getId()){
			if(mOnLabelTimeViewClick!=null){
				mOnLabelTimeViewClick.onLabelTimeViewClick(v);
			}
		}
	}
	
	/**
	 * 监听播放按钮
	 */
	public interface PlayOnClickListener{
		void playOnClick(View v);
	}
	
	/**
	 * 监听播放按钮
	 * @param mPlayOnClickListener
	 */
	public void setPlayOnClickListener(PlayOnClickListener mPlayOnClickListener){
		this.mPlayOnClickListener=mPlayOnClickListener;
	}
	
	public interface OnTimeBarSlide{
		void onTimeBarSlide(long time);
	}
	
	public void setOnTimeBarSlide(OnTimeBarSlide mOnTimeBarSlide){
		this.mOnTimeBarSlide=mOnTimeBarSlide;
	}
	
	
	
	public interface OnLabelTimeViewClick{
		void onLabelTimeViewClick(View v);
	}
	
	public void setOnLabelTimeViewClick(OnLabelTimeViewClick mOnLabelTimeViewClick){
		this.mOnLabelTimeViewClick=mOnLabelTimeViewClick;
	}

	@Override
	public void onTimePickedCallback(Long time) {
		if(mOnTimeBarSlide!=null){
			mOnTimeBarSlide.onTimeBarSlide(time);
		}
	}

	@Override
	public void onActionMove(MotionEvent ev, long timeInMills, long LeftTime, long RightTime) {
		// setNowTime sets the side labels from half a span; the left and right times passed by
		// TimeBar then replace them, so the TimeBar's own bounds are what stay shown.
		Calendar nowTimeCalendar = Calendar.getInstance();
		nowTimeCalendar.setTimeInMillis(timeInMills);
		setNowTime(nowTimeCalendar);
		Calendar leftTimeCalendar = Calendar.getInstance();
		leftTimeCalendar.setTimeInMillis(LeftTime);
		setLeftTimeText(leftTimeCalendar);
		Calendar rightTimeCalendar = Calendar.getInstance();
		rightTimeCalendar.setTimeInMillis(RightTime);
		setRightTimeText(rightTimeCalendar);
	}
	
	
	

}
