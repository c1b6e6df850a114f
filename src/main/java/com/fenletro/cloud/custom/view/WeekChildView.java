/*
 * Day cell for a 24-hour timeline. It draws a grey top rule with short ticks at both edges, the
 * date centred above the middle in bold, the smaller week text below it, and a translucent green
 * bar along the top for each hour marked 1. setData replaces all three inputs and redraws.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public class WeekChildView extends View {
	private int[] mExistHoursArray = new int[24];
	private String mDateString;
	private String mWeekString;
	private Paint paint;
	float SCALE;
	public WeekChildView(Context context) {
		super(context);
		paint = new Paint();
		SCALE =  this.getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = this.getHeight();
		int width = this.getWidth();
		paint.setStrokeWidth(5.0f);
		paint.setAntiAlias(true);
		paint.setColor(0xff666666);
		canvas.drawLine(0, 0, width, 0, paint);
		canvas.drawLine(0, 0, 0, 20, paint);
		canvas.drawLine(width, 0, width,20, paint);
		// Integer division runs before the float conversion: a width of 250 gives 10 per hour,
		// leaving the last 10 pixels without bars.
		float deltaHours = width/24;
		paint.setTextSize(30.0f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		if (mDateString != null) {
			paint.setTextSize(30.0f);
			paint.setColor(0xff666666);
			float textWidth = paint.measureText(mDateString);
			canvas.drawText(mDateString,width/2.0f - textWidth/2.0f,height/2-5, paint);
		}
		if (mWeekString != null) {
			paint.setTextSize(20.0f);
			paint.setColor(0xff666666);
			float textWidth = paint.measureText(mWeekString);
			canvas.drawText(mWeekString,width/2.0f - textWidth/2.0f,height/2+30, paint);
		}
		if (mExistHoursArray != null) {
			paint.setColor(0x997dcf42);
			paint.setStyle(Paint.Style.FILL);
			// 有录像的小时在顶部画一条色块
			for(int i = 0 ;i < 24;i++) {
				if(mExistHoursArray[i] == 1) {
					// The bar height is 5 density-independent pixels plus 0.5; at density 2 that
					// is 10.5 pixels.
					canvas.drawRect(i * deltaHours, 0, ((i + 1) * deltaHours), 5.0f * SCALE + 0.5f, paint);
				}
			}
		}
	}
	
	/**
	 * Only the value 1 draws a bar, and the loop reads indexes 0 to 23, so existHours needs at
	 * least 24 entries; null skips the bars.
	 */
	public void setData(String date ,String week ,int[] existHours) {
		mDateString = date;
		mWeekString = week;
		mExistHoursArray = existHours;
		invalidate();
	}
}
