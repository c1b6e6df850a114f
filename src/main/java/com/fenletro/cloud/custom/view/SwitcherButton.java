/*
 * Two-state toggle built from one ImageView. It decodes the switcher and switcher1 drawables once,
 * shows the first when checked and the second when not, and starts checked. Each tap flips the
 * state, swaps the image and then notifies the registered listener, if any.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenletro.util.MResource;

public class SwitcherButton extends LinearLayout{
	private Context mContext;
	private boolean isChecked = true;
	private Bitmap on,off;
	private ImageView imageView;
	private onCheckChangeListener listener;
	
	public SwitcherButton(Context context,AttributeSet attrs) {
		super(context,attrs);
		setupView();
	}

	/**
	 * Passes null attrs so both constructors go through the same setupView path.
	 */
	public SwitcherButton(Context context) {
		this(context,null);
	}
	
	public void setupView() {
		mContext = getContext();
		on  = BitmapFactory.decodeResource(this.getResources(), MResource.getDrawableIdByName(mContext, "switcher"));
		off = BitmapFactory.decodeResource(this.getResources(), MResource.getDrawableIdByName(mContext, "switcher1"));
		imageView = new ImageView(mContext);
		// Runs after the ImageView exists, because setChecked sets its bitmap.
		setChecked(isChecked);
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isChecked) {
					isChecked = false;
				} else {
					isChecked = true;
				}
				setChecked(isChecked);
				if(listener != null) {
					listener.OnChanged(SwitcherButton.this, isChecked);
				}
			}
		});
		this.addView(imageView);
	}
	
	public void setOnCheckChangeListener(onCheckChangeListener l) {
		this.listener = l;
	}
	
	/**
	 * Changing the state from code does not notify the listener; only taps do.
	 */
	public void setChecked(boolean checked) {
		this.isChecked = checked;
		imageView.setImageBitmap(checked ? on : off);
	}
	
	public interface onCheckChangeListener {
		public void OnChanged(SwitcherButton switcherButton,boolean isChecked);
	}
	
}
