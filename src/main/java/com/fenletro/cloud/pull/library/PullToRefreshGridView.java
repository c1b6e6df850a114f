/*
 * Wraps a two-column GridView in a LinearLayout. Touches go to the grid until
 * onInterceptTouchEvent takes a downward drag at the grid's top; onTouchEvent then fires the
 * listener on release. mRefreshing stays true until onRefreshComplete, so one pull gives one
 * refresh.
 */
package com.fenletro.cloud.pull.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.LinearLayout;

/**
 * A grid that refreshes when it is pulled down from its top: releasing the pull further than
 * PULL_DISTANCE_DP calls onRefresh, and onRefreshComplete ends the refresh.
 */
public class PullToRefreshGridView extends LinearLayout {
	private static final int PULL_DISTANCE_DP = 60;
	private final GridView mGridView;
	private final int mTouchSlop;
	private PullToRefreshBase.OnRefreshListener mOnRefreshListener;
	private float mDownY;
	private boolean mRefreshing;

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGridView = new GridView(context);
		mGridView.setNumColumns(2);
		addView(mGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public GridView getRefreshableView() {
		return mGridView;
	}

	public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// DOWN always passes through the intercept first, so mDownY is the start of every
			// gesture that onTouchEvent later measures.
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// The drag is taken only once it is past the touch slop, so taps and small moves still
			// reach the grid cells.
			return !mRefreshing && ev.getY() - mDownY > mTouchSlop && isGridAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The threshold is in pixels: on a screen with density 2, the finger must end more than
		// 120 pixels below where it went down.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mRefreshing
				&& ev.getY() - mDownY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
			mRefreshing = true;
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			}
		}
		// true keeps the rest of the gesture coming to this view after the intercept.
		return true;
	}

	private boolean isGridAtTop() {
		// An empty grid counts as at the top; otherwise the first row must be showing and not
		// scrolled above the top padding.
		return mGridView.getChildCount() == 0 || (mGridView.getFirstVisiblePosition() == 0
				&& mGridView.getChildAt(0).getTop() >= mGridView.getPaddingTop());
	}
}
