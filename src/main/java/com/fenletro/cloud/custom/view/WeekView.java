/*
 * Shows a horizontally scrollable strip of nine day cells, seven of which span the screen width,
 * each labelled with month/day and weekday and marked with the hours that have timestamps in
 * mExistDate. initData fills three parallel lists (labels, day-start millis, weekday numbers),
 * running from four days after today back eight days. onLayout maps those lists onto the child
 * views in reverse order, so the earliest day is on the left. Drags and flings feed scrollBy,
 * which keeps mCurrentScrollOffset within one cell width by shifting the lists a day at a time
 * through increseDay or decreseDay. Listeners hear scroll-state changes and each day shift.
 */
package com.fenletro.cloud.custom.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.fenletro.cloud.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Must be created with an Activity context, because initData casts it to read the display width.
 */
public class WeekView extends LinearLayout{
	
	private static final int SNAP_SCROLL_DURATION=300;
	
	Context mContext;
	
	
	/**
	 * One child per list entry; the children are built once in initView and only relabelled and
	 * moved in onLayout.
	 */
	WeekChildView[] mWeekChildViews;
	
	/**
	 * mDaysList, mTimesList and mWeekList are parallel and kept at DAY_COUNTS entries: index 0 is
	 * the latest day and the last index the earliest, holding a month/day label, that day's start
	 * in millis, and a weekday where 1 is Sunday.
	 */
	private List<String> mDaysList;
	private List<Integer> mWeekList;
	private List<Long> mTimesList;
	private int mTouchSlop;
	private long mLastDownEventTime;
	private float mLastDownEventX;
	private float mLastDownOrMoveEventX;
	private int mMinimumFlingVelocity;
	private int mMaximumFlingVelocity;
	private boolean mIgnoreMoveEvents;
	/**
	 * Baseline for scrollBy; after each call the offset stays within one cell width of it.
	 */
	private int mInitialScrollOffset=0;
	/**
	 * Added to every child's position in onLayout; the view's own scroll position is not moved,
	 * because scrollBy is overridden without calling super.
	 */
	public int mCurrentScrollOffset;
	private VelocityTracker mVelocityTracker;
	private float mMaxX;
	
	/**
	 * mCurrentYear and mCurrentMonth follow the month of the earliest day (the last list entry),
	 * and calendar is kept on that month so getActualMaximum gives its length.
	 */
	public  int mCurrentYear;
	/** 当前月份 **/
	public int mCurrentMonth;
	/** 星期几（1为周日） **/
	public int mWeekDay;
	
	private SimpleDateFormat simpleDate;
	private Calendar calendar;
	
	private long[] mExistDate;
	
	private OnScrollListener mOnScrollListener;
	private OnWeekChangeListener mOnWeekChangeListener;
	
	private Scroller mFlingScroller;
	private Scroller mAdjustScroller;
	
	private final long DAYTOMILLS = 86400000;
	/**
	 * Seven visible cells plus one spare beyond each edge, so a cell is ready to slide in while
	 * dragging.
	 */
	private int DAY_COUNTS=9;
	
	private static final int SELECTOR_ADJUSTMENT_DURATION_MILLIS = 800;
	private static final int SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT = 8;
	/** 每一小格子的宽度 **/
	private int mPeerDaysWidth;
	
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private int mPreviousScrollerX;
	private int mScrollWidth;
	
	/**
	 * The lists must exist before initData fills them, and initView needs the mMaxX that initData
	 * sets.
	 */
	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWeekChildViews=new WeekChildView[DAY_COUNTS];
		mDaysList=new ArrayList<String>();
		mWeekList=new ArrayList<Integer>();
		mTimesList=new ArrayList<Long>();
		simpleDate=new SimpleDateFormat("yyyy/MM");
		mContext=context;
		initData(context);
		initView(context);
		
	}

	public WeekView(Context context) {
		this(context, null);
	}

	private final void initData(Context context) {
		DisplayMetrics dm = new DisplayMetrics(); 
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Cells are one seventh of the screen width, not of this view's width.
		mMaxX=dm.widthPixels;
		mPeerDaysWidth=(int)(mMaxX/7.0f);
		calendar=Calendar.getInstance();
		calendar.setTime(new Date());
		mCurrentYear=calendar.get(Calendar.YEAR);
		mCurrentMonth=calendar.get(Calendar.MONTH)+1;
		// The strip ends four days after today, so today lands at index 4, the middle of nine.
		// Example: on Jan 29, 29+4=33 exceeds 31, giving end_day 2 in February.
		int end_day=calendar.get(Calendar.DAY_OF_MONTH)+4;
		if (end_day>calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			end_day-=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			mCurrentMonth+=1;
			if (mCurrentMonth>12) {
				mCurrentYear+=1;
				mCurrentMonth=1;
			}
		}
		String dateString;
		
		dateString=mCurrentYear+"/"+mCurrentMonth+"/"+end_day+" "+"00:00:00";
		long startMills = Utils.dateToMs(dateString);
		calendar.setTimeInMillis(startMills);
		mWeekDay=calendar.get(Calendar.DAY_OF_WEEK);
		for (int i = 0; i < DAY_COUNTS; i++) {
			mDaysList.add(mCurrentMonth+"/"+end_day);
			// Each entry's start time is exactly i days of millis before startMills.
			mTimesList.add(startMills-i*DAYTOMILLS);
			end_day--;
			// When the day count reaches 0, step back a month and restart at its last day; the
			// i<DAY_COUNTS-1 check skips this after the final entry, so mCurrentMonth ends on the
			// earliest day's month. Parsing "yyyy/MM" puts calendar on the 1st of that month.
			if (end_day<=0&&i<DAY_COUNTS-1) {
				mCurrentMonth--;
				if (mCurrentMonth<1) {
					mCurrentYear-=1;
					mCurrentMonth=12;
				}
				try {
					calendar.setTime(simpleDate.parse(mCurrentYear+"/"+mCurrentMonth));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				end_day=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			mWeekList.add(mWeekDay);
			mWeekDay--;
			// Walking backwards, Sunday (1) is preceded by Saturday (7).
			if (mWeekDay==0) {
				mWeekDay=7;
			}
		}
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		// Dividing the system maximum by 8 caps fling speed well below the platform limit.
		mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity()
				/ SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT;
	}

	private final void initView(Context context){
		mFlingScroller = new Scroller(context, null, true);
		mAdjustScroller = new Scroller(context, new DecelerateInterpolator(2.5f));
		for (int i = 0; i < DAY_COUNTS; i++) {
			mWeekChildViews[i]=new WeekChildView(context);
			addView(mWeekChildViews[i]);
			mWeekChildViews[i].setLayoutParams(new LayoutParams((int)mMaxX/7, LayoutParams.MATCH_PARENT));
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount=getChildCount();
		for (int i = 0; i < childCount; i++) {
			String dayofweek;
			int[] deltaHours=new int[24];
			/**deltaHours中元素对应表示那部分时间中deltaHours[8:00~9:00]=1;
			 * 如果有图片则=1没有则为0**/
			WeekChildView childView=(WeekChildView) getChildAt(i);
			if (mExistDate!=null) {
				for (int j = 0; j < mExistDate.length; j++) {
					// A timestamp belongs to this day if it falls in [start, start + one day); its
					// hour offset picks the slot, e.g. 8h30m after start gives
					// (30600000/3600)/1000 = 8.
					if (mTimesList.get(DAY_COUNTS-i-1)<=mExistDate[j]&&mTimesList.get((DAY_COUNTS-i-1))+DAYTOMILLS>mExistDate[j]) {
						/**求出存在时间对应当天的哪一个对应时间**/
						int deltaHourNum=(int)(((mExistDate[j]-mTimesList.get(DAY_COUNTS-i-1))/3600)/1000);
						/**相应的时间标记为1，表示需要画出相应的小圆点**/
						deltaHours[deltaHourNum]=1;
					}
				}
			}
			String[] dayNames=new String[]{
					"Sun","Mon","Tues","Wed","Thur","Fri","Sat"};
			switch (mWeekList.get(DAY_COUNTS-i-1)) {
			case 1:
				dayofweek=dayNames[0];
				break;
			case 2:
				dayofweek=dayNames[1];
				break;
			case 3:
				dayofweek=dayNames[2];
				break;
			case 4:
				dayofweek=dayNames[3];
				break;
			case 5:
				dayofweek=dayNames[4];
				break;
			case 6:
				dayofweek=dayNames[5];
				break;
			case 7:
				dayofweek=dayNames[6];
				break;
			default:
				dayofweek=null;
				break;
			}
			/**设置日期、周几和有图片的时间**/
			childView.setData(mDaysList.get(DAY_COUNTS-i-1),dayofweek,deltaHours);
			int cw=childView.getMeasuredWidth();
			int ch=childView.getMeasuredHeight();
			// Child i sits (i-1) cell widths plus the offset from the left, so child 0 starts one
			// cell outside the view; with offset 0, children 1 to 7 fill the row and the middle
			// one shows index 4.
			childView.layout((i-1)*cw+l+mCurrentScrollOffset, 0
					, i*cw+l+mCurrentScrollOffset, 0+ch);
			childView.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**向后**/
	public synchronized void increseDay(){
		// Shifts one day later: drops the earliest entry from the end of each list and prepends
		// the day after index 0.
		int maxDay=Integer.parseInt(mDaysList.get(0).split("/")[1]);
		int minDay=Integer.parseInt(mDaysList.get(mDaysList.size()-1).split("/")[1]);
		// maxDay<minDay means the strip spans two months. If the earliest day is its month's last,
		// dropping it moves the tracked month forward. Otherwise the new day is labelled with the
		// next month: with January tracked and "2/3" to "1/26", this adds "2/4".
		if (maxDay<minDay) {
			if ((minDay+1)>calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				increseMonth();
				mDaysList.remove(DAY_COUNTS-1);
				mDaysList.add(0,(mCurrentMonth)+"/"+(maxDay+1));
			}else {
				mDaysList.remove(DAY_COUNTS-1);
				mDaysList.add(0,(mCurrentMonth%12+1)+"/"+(maxDay+1));
			}
		}else if (maxDay==calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			mDaysList.remove(DAY_COUNTS-1);
			mDaysList.add(0,(mCurrentMonth%12+1)+"/"+(1));
		}else {
			mDaysList.remove(DAY_COUNTS-1);
			mDaysList.add(0,(mCurrentMonth)+"/"+(maxDay+1));
		}
		mTimesList.remove(DAY_COUNTS-1);
		mTimesList.add(0,mTimesList.get(0)+DAYTOMILLS);
		
		// Weekday 7 (Saturday) is followed by 1 (Sunday).
		if (mWeekList.get(0)==7) {
			mWeekList.remove(DAY_COUNTS-1);
			mWeekList.add(0,1);
		}else {
			mWeekList.remove(DAY_COUNTS-1);
			mWeekList.add(0, mWeekList.get(0)+1);
		}
		// Runs after all three lists are shifted.
		if (mOnWeekChangeListener!=null) {
			mOnWeekChangeListener.onWeekIncreaseListener();
		}
	}
	
	private void increseMonth(){
		// Moves to the next month, rolling the year, and reloads calendar on its 1st so later
		// getActualMaximum calls use its length.
		mCurrentMonth+=1;
		if (mCurrentMonth>12) {
			mCurrentYear+=1;
			mCurrentMonth=1;
		}
		try {
			calendar.setTime(simpleDate.parse(mCurrentYear+"/"+mCurrentMonth));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**往前**/
	public synchronized void decreseDay(){
		// Shifts one day earlier: drops index 0 and appends the day before the earliest entry,
		// taking the tracked month back when that entry is the 1st.
		int minDay=Integer.parseInt(mDaysList.get(DAY_COUNTS-1).split("/")[1]);
		if (minDay==1) {
			decreseMonth();
			mDaysList.remove(0);
			mDaysList.add((mCurrentMonth)+"/"+calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}else {
			mDaysList.remove(0);
			mDaysList.add((mCurrentMonth)+"/"+(minDay-1));
		}
		// The listener runs before mTimesList and mWeekList shift, so getCurrentTime still returns
		// the old value inside onWeekDecreaseListener.
		if (mOnWeekChangeListener!=null) {
			mOnWeekChangeListener.onWeekDecreaseListener();
		}
		mTimesList.add(mTimesList.get(mTimesList.size()-1)-DAYTOMILLS);
		mTimesList.remove(0);
		
		// Both lists hold nine entries here, so index size-1 reads the current earliest weekday
		// before the new one is appended.
		if (mWeekList.get(mTimesList.size()-1)==1) {
			mWeekList.add(7);
			mWeekList.remove(0);
		}else {
			mWeekList.add(mWeekList.get(mTimesList.size()-1)-1);
			mWeekList.remove(0);
		}
		
		
		
	}
	private void decreseMonth(){
		// Moves to the previous month, rolling the year back, and reloads calendar on its 1st.
		mCurrentMonth-=1;
		if (mCurrentMonth<1) {
			mCurrentMonth=12;
			mCurrentYear-=1;		
		}
		try {
			calendar.setTime(simpleDate.parse(mCurrentYear+"/"+mCurrentMonth));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		boolean result = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:           
			// Claiming the down event routes the rest of the gesture to onTouchEvent.
			result = true;
			mLastDownOrMoveEventX =mLastDownEventX= ev.getX();
			mLastDownEventTime = ev.getEventTime();
			mIgnoreMoveEvents = false;
			// Keeps ancestors from taking over the horizontal drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// A touch stops a running fling and reports idle; a running adjust is stopped without
			// a state change.
			if (!mFlingScroller.isFinished()) {
        		mFlingScroller.forceFinished(true);
        		mAdjustScroller.forceFinished(true);
        		onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
        	} else if (!mAdjustScroller.isFinished()) {
        		mFlingScroller.forceFinished(true);
        		mAdjustScroller.forceFinished(true);
        	} 
        	
		default:
			break;
		}
		return result;
	}

	@Override
    public void computeScroll() {
        // The fling scroller is served first; the adjust scroller only when no fling is running.
        Scroller scroller = mFlingScroller;
        if (scroller.isFinished()) {
            scroller = mAdjustScroller;
            if (scroller.isFinished()) {
                return;
            }
        }
        scroller.computeScrollOffset();
        int currentScrollerX = scroller.getCurrX();
        // fling resets this to 0, so the first frame measures from the scroller's start X rather
        // than from 0.
        if (mPreviousScrollerX == 0) {
        	mPreviousScrollerX = scroller.getStartX();
        }
        // The per-frame delta goes through scrollBy, which may shift whole days.
        scrollBy(currentScrollerX - mPreviousScrollerX, 0);
        mPreviousScrollerX = currentScrollerX;
        
        if (scroller.isFinished()) {
            onScrollerFinished(scroller);
        } else {
            // onLayout repositions and invalidates the children, so the next frame calls
            // computeScroll again until the scroller finishes.
            requestLayout();
        }
    }

	
	private void onScrollerFinished(Scroller scroller) {
		// Only the end of a fling reports idle.
		if (scroller==mFlingScroller) {
			onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_UP:
			VelocityTracker velocityTracker = mVelocityTracker;
			// Velocity in pixels per second, clamped to the reduced maximum.
			velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
			int initialVelocity = (int) velocityTracker.getXVelocity();
			// Slower releases end in idle with no fling.
			if (Math.abs(initialVelocity) > mMinimumFlingVelocity) {
				Log.e("","fling");
				fling(initialVelocity);
				onScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
			} else {
				onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIgnoreMoveEvents)
				break;
			float currentMoveX = event.getX();
			// Until scrolling starts, the distance from the down point must exceed the touch slop;
			// the move that crosses it only changes state, and scrolling begins with the next
			// move.
			if (mScrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
					&& mScrollState != OnScrollListener.SRROLL_STATE_MOVE) {
				int deltaDownX = (int) Math.abs(currentMoveX - mLastDownEventX);
				if (deltaDownX > mTouchSlop) {
					onScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				}
			} else {
				// Delta since the previous move; a rightward drag is positive and brings earlier
				// days in.
				int deltaMoveX = (int) (currentMoveX - mLastDownOrMoveEventX);
				scrollBy(deltaMoveX, 0);
				requestLayout();
				onScrollStateChange(OnScrollListener.SRROLL_STATE_MOVE);
			}
			// Updated on every handled move, before and after the slop is crossed.
			mLastDownOrMoveEventX = currentMoveX;
			break;

		default:
			break;
		}
		return true;
	}
	
	
	
	@Override
	public void scrollBy(int x, int y) {
		// Example with 154-pixel cells: offset 0 plus 400 becomes 246 then 92 through two
		// decreseDay calls.
		mCurrentScrollOffset+=x;
		while(mCurrentScrollOffset - mInitialScrollOffset > mPeerDaysWidth){
			mCurrentScrollOffset-=mPeerDaysWidth;
			decreseDay();
		}
		while (mCurrentScrollOffset - mInitialScrollOffset < -mPeerDaysWidth) {
			mCurrentScrollOffset+=mPeerDaysWidth;
			increseDay();
		}
	}
	
	
	/**中间那一天的起始时间**/
	public long getCurrentTime(){
		// Index 4 is the middle of nine entries: the centre visible cell at offset 0, and today
		// right after initData.
		return mTimesList.get(4);
	}
	
	 private void onScrollStateChange(int scrollState) {
	        // Repeats are dropped, so listeners hear only actual changes.
	        if (mScrollState == scrollState) {
	            return;
	        }
	        mScrollState = scrollState;
	        if (mOnScrollListener != null) {
	            mOnScrollListener.onScrollStateChange(this, scrollState);
	        }
	  }
	
	
	public interface OnScrollListener {
        /**
         * The view is not scrolling.
         */
        int SCROLL_STATE_IDLE = 0;
        /**
         * The user is scrolling using touch, and their finger is still on the screen
         */
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        /**
         * The user had previously been scrolling using touch and had performed a fling.
         */
        int SCROLL_STATE_FLING = 2;
        
        /**
         * Reported on each drag move once touch scrolling has started.
         */
        int SRROLL_STATE_MOVE = 3;

        /**
         * Callback invoked while the week view scroll state has changed.
         * 
         * @param view The view whose scroll state is being reported.
         * @param scrollState The current scroll state. One of
         *            {@link #SCROLL_STATE_IDLE}, 
         *            {@link #SCROLL_STATE_TOUCH_SCROLL},
         *            {@link #SCROLL_STATE_FLING} or
         *            {@link #SRROLL_STATE_MOVE}.
         */
        public void onScrollStateChange(WeekView view, int scrollState);
    }
	
	public void setOnSrollListener(OnScrollListener onScrollListener){
		mOnScrollListener=onScrollListener;
	}
	
	public void setOnWeekChangeListener(OnWeekChangeListener onWeekChangeListener){
		mOnWeekChangeListener=onWeekChangeListener;
	}
	
	public interface OnWeekChangeListener{
		void onWeekIncreaseListener();
		void onWeekDecreaseListener();
	}
	
	public int getCurrentOffsetX(){
		return mCurrentScrollOffset;
	}
	public void setCurrentOffsetX(int offset){
		// Unlike scrollBy, no days are shifted, so an offset beyond one cell width stays as given
		// until the next scrollBy.
		mCurrentScrollOffset=offset;
		requestLayout();
	}
	
	/**存在的时间（Calender.getInStance().getTimeInMillis()）**/
	public void setExistDates(long[] datesLong){
		// The array is kept as given and read on the next layout pass.
		mExistDate=datesLong;
		requestLayout();
	}
	
	/**添加存在的时间**/
	public void addExistDates(long[] addDates){
		// With no dates yet, the given array is kept; otherwise a new array holds the existing
		// dates then the added ones, duplicates included, which only re-mark the same hour.
		if (mExistDate==null) {
			mExistDate=addDates;
			requestLayout();
		}else {
			long[] longs=new long[addDates.length+mExistDate.length];
			System.arraycopy(mExistDate, 0, longs, 0, mExistDate.length);
			System.arraycopy(addDates, 0, longs, mExistDate.length, addDates.length);
			mExistDate=longs;
			requestLayout();
		}
		
		
	}
	
    /**
     * Flings the days with the given <code>velocityX</code>.
     */
    private void fling(int velocityX) {
    	// Forces computeScroll to take the new fling's start X as its base.
    	mPreviousScrollerX = 0;
        if (velocityX > 0) {
            // A positive fling starts at 0 and a negative one at Integer.MAX_VALUE, so in either
            // direction the scroller has room to run before hitting its 0 to MAX bounds.
            mFlingScroller.fling(0, 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
        } else {
        	mFlingScroller.fling(Integer.MAX_VALUE, 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
        }
        // Triggers a layout and draw pass so computeScroll starts consuming the fling.
        requestLayout();
    }

}
