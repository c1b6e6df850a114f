/*
 * Compound view that edits a start time, an end time and seven repeat-day flags inside the
 * inflated plan_video_item layout. Tapping the start or end row opens a 24-hour TimePickerDialog
 * seeded with the current value; its callback stores hour and minute and rewrites that row's
 * label. Tapping the repeat row opens a multi-choice dialog over the week_array strings, which
 * edits checkedItems in place and, on OK, rebuilds the repeat label. Callers exchange times as
 * seconds since midnight through setStartTime/setEndTime and getStartSeconds/getEndSeconds, and
 * share the checked array by reference.
 */
package com.fenletro.cloud.custom.view;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenletro.util.MResource;

public class SettingsView extends RelativeLayout implements View.OnClickListener {
	private Context context;
	private RelativeLayout mRelativeClickEnd;
	private RelativeLayout mRelativeClickStart;
	private RelativeLayout mRelativeLayoutRepeat;
	private TextView mTextViewStart;
	private TextView mTextViewEnd;
	private TextView mTextViewRepeat;
	/**
	 * Times are kept only as hour and minute, both starting at 00:00; any seconds passed in are
	 * dropped.
	 */
	private int start_hour = 0;
	private int start_minute = 0;
	private int end_hour = 0;
	private int end_minute = 0;
	private String[] items;
	/**
	 * Seven flags, index 0 for Sunday through 6 for Saturday, as updateMultiple maps them; items
	 * and checkedItems are meant to line up index for index in the dialog.
	 */
	private boolean[] checkedItems;

	public SettingsView(Context context) {
		super(context);
		this.context = context;
		setupView();
	}
	public SettingsView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		setupView();
	}
	
	/**
	 * Both constructors call this before any setter can run, because the setters write into the
	 * TextViews found here; all ids are looked up by name through MResource.
	 */
	private void setupView() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated without a parent, then attached as this view's only child by addView at the
		// end.
		View mWidgetView = layoutInflater.inflate(MResource.getLayoutIdByName(context, "plan_video_item"), null);
		mRelativeClickStart = (RelativeLayout)mWidgetView.findViewById(MResource.getViewIdByName(context, "date"));
		// The row with id "time" drives the end time and the row "date" drives the start time.
		mRelativeClickEnd = (RelativeLayout)mWidgetView.findViewById(MResource.getViewIdByName(context, "time"));
		mRelativeLayoutRepeat = (RelativeLayout)mWidgetView.findViewById(MResource.getViewIdByName(context, "repeat_relative"));
		mTextViewStart = (TextView)mWidgetView.findViewById(MResource.getViewIdByName(context, "start_time"));
		mTextViewEnd = (TextView)mWidgetView.findViewById(MResource.getViewIdByName(context, "end_time"));
		mTextViewRepeat = (TextView)mWidgetView.findViewById(MResource.getViewIdByName(context, "repeat"));
		mRelativeClickStart.setOnClickListener(this);
		mRelativeClickEnd.setOnClickListener(this);
		mRelativeLayoutRepeat.setOnClickListener(this);
		items = context.getResources().getStringArray(MResource.getArrayIdByName(context, "week_array"));
		// The repeat label starts empty, because updateMultiple is not called here.
		checkedItems = new boolean[7];
		updateTextView(mTextViewStart, start_hour, start_minute);
		updateTextView(mTextViewEnd, end_hour, end_minute);
		addView(mWidgetView);
	}
	
	@Override
	public void onClick(View v) {
		// Rows are matched by identity against the stored views, so only these three rows react.
		if(v == mRelativeClickStart) {
			new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					start_hour = hourOfDay;
					start_minute = minute;
					updateTextView(mTextViewStart, start_hour, start_minute);
				}
			}, start_hour, start_minute, true).show();
		} else if(v == mRelativeClickEnd) {
			new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					end_hour = hourOfDay;
					end_minute = minute;
					updateTextView(mTextViewEnd, end_hour, end_minute);
				}
			}, end_hour, end_minute, true).show();
		} else if(v == mRelativeLayoutRepeat) {
			showMultiChoiceItems();
		}
	}
	
	/**
	 * Each toggle is written into checkedItems at once, so Cancel only skips the label refresh and
	 * does not undo the toggles.
	 */
	private void showMultiChoiceItems() {
		new AlertDialog.Builder(context)  
	     .setTitle(context.getString(MResource.getStringIdByName(context,  "mcs_repeat")))  
	     .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {  
	         public void onClick(DialogInterface dialog, int which, boolean isChecked) {  
	             checkedItems[which] = isChecked;  
	         }  
	     })  
	     .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {  
	         public void onClick(DialogInterface dialog, int whichButton) {  
	        	 updateMultiple(mTextViewRepeat, items, checkedItems);
	         }  
	     })  
	    .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {  
	         public void onClick(DialogInterface dialog, int which) {  
	            dialog.cancel();  
	         }  
	     })  
	     .show();  
	}
	
	/**
	 * Pads both parts to two digits: 9 and 5 give "09:05", 14 and 30 give "14:30".
	 */
	public void updateTextView(TextView textView,int hour,int minute) {
		textView.setText((hour < 10 ? "0": "") + hour + ":" + (minute < 10 ? "0": "") + minute);
	}
	
	/**
	 * Label text comes from the mcs_sun to mcs_sat strings by index, not from items; for example,
	 * flags set at 1 and 3 give the mcs_mon string, a space, the mcs_wed string and a trailing
	 * space. Indexes past 6 add nothing, and no checked flag gives empty text.
	 */
	private void updateMultiple(TextView textView,String[] items,boolean[] checkedItems) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < checkedItems.length; i++) {
			if(checkedItems[i]) {
				if(i == 0) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_sun"))).append(" ");
				} else if(i == 1) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_mon"))).append(" ");
				} else if(i == 2) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_tue"))).append(" ");
				} else if(i == 3) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_wed"))).append(" ");
				} else if(i == 4) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_thu"))).append(" ");
				} else if(i == 5) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_fri"))).append(" ");
				} else if(i == 6) {
					sb.append(context.getString(MResource.getStringIdByName(context, "mcs_sat"))).append(" ");
				}
			}
		}
		textView.setText(sb);
	}
	
	/**
	 * 34200 seconds gives hour 9 and minute 30, shown "09:30"; leftover seconds are lost, and
	 * hours do not wrap, so 90000 gives 25.
	 */
	public void setStartTime(int seconds) {
		start_hour = seconds/3600;
		start_minute = seconds%3600/60;
		updateTextView(mTextViewStart, start_hour, start_minute);
	}
	
	public void setEndTime(int seconds) {
		end_hour = seconds/3600;
		end_minute = seconds%3600/60;
		updateTextView(mTextViewEnd, end_hour, end_minute);
	}
	
	/**
	 * Inverse of setStartTime, for example 09:30 gives 34200; a round trip drops any seconds.
	 */
	public int getStartSeconds() {
		return start_hour*3600+start_minute*60;
	}
	public int getEndSeconds() {
		return end_hour*3600+end_minute*60;
	}

	/**
	 * Returns the live array, so a caller's changes reach the view and dialog but do not refresh
	 * the label.
	 */
	public boolean[] getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Keeps the caller's array by reference and rebuilds the label at once; a null array throws in
	 * updateMultiple when it reads its length.
	 */
	public void setCheckedItems(boolean[] checkedItems) {
		this.checkedItems = checkedItems;
		updateMultiple(mTextViewRepeat, items, checkedItems);
	}

	public String[] getItems() {
		return items;
	}

	/**
	 * Replaces only the dialog's item texts; the repeat label is not rebuilt.
	 */
	public void setItems(SettingsView view,String[] items) {
		this.items = items;
	}

}
