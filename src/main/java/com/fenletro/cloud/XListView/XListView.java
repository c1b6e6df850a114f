/*
 * A plain ListView that can be made in code or inflated from a layout through the AttributeSet
 * constructor.
 */
package com.fenletro.cloud.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of alarm messages.
 */
public class XListView extends ListView {
	public XListView(Context context) {
		super(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
