/*
 * Custom view that draws a battery outline in the left half of its width with a small terminal on
 * top. Below 100 percent it also fills the body from the bottom and prints the percent to the
 * right.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
	private float batteryPercent;
	private Paint paint = new Paint();
	public BatteryView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = this.getHeight();
		int width = this.getWidth();
		paint.setColor(0x99ffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5.0f);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2.0f);
		// The body spans y 10 to the bottom, leaving the top 10 pixels for the 10-pixel-wide
		// terminal centred at width/4.
		canvas.drawRect(0, 10, width/2 , height, paint);
		canvas.drawRect(width/4-5, 0, width/4+5, 10, paint);
		paint.setStyle(Paint.Style.FILL);
		text : {
			/**
			 * 当百分比==100时退出标签，不绘制电量填充和百分比
			 */
			if(batteryPercent == 100) break text;
			// Fill top is 10 + (height-10)*(100-p)/100; with height 110 and p 40 that gives 70, so
			// the lower 40 pixels are filled.
			canvas.drawRect(0, (float)(10+(height-10)*(100-batteryPercent)*0.01), width/2 , height, paint);
			paint.setTextSize(20.0f);
			// The value is a float, so the label reads like "40.0".
			float textWidth = paint.measureText(batteryPercent + "");
			canvas.drawText(batteryPercent + "", width/2 + 5, height -textWidth /2, paint);
		}
	}
	/**
	 * The value is stored without clamping, and invalidate() schedules onDraw to repaint with it.
	 */
	public void setBatteryPercent(float percent) {
		this.batteryPercent = percent;
		invalidate();
	}
}
