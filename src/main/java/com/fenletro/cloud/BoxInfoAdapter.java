/*
 * Feeds a GridView with one cell per camera of a box. getView fills the reused or inflated
 * gridview_item_dev cell with the camera's sn and an online or offline text, and refreshBoxinfo
 * swaps in a new array and redraws.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenletro.util.MResource;

/**
 * The cameras of a box, one grid cell each with its sn and whether it is online, in the order of
 * the array.
 */
public class BoxInfoAdapter extends BaseAdapter {
	private final Context mContext;
	private mcld_cls_ipcs[] mIpcs;

	public BoxInfoAdapter(Context context, mcld_cls_ipcs[] ipcs, String sn, GridView gridView) {
		mContext = context;
		mIpcs = ipcs;
	}

	public void refreshBoxinfo(mcld_cls_ipcs[] ipcs) {
		mIpcs = ipcs;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null array, from the constructor or from refreshBoxinfo, shows an empty grid rather
		// than failing.
		return mIpcs == null ? 0 : mIpcs.length;
	}

	@Override
	public Object getItem(int position) {
		return mIpcs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is only refilled and not inflated again. Only online == 1 reads as
		// online; any other value shows the offline text.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					MResource.getLayoutIdByName(mContext, "gridview_item_dev"), parent, false);
		}
		((TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "textview_name")))
				.setText(mIpcs[position].sn);
		((TextView) convertView.findViewById(MResource.getViewIdByName(mContext, "textview_state")))
				.setText(MResource.getStringValueByName(mContext,
						mIpcs[position].online == 1 ? "mcs_online" : "mcs_offline"));
		return convertView;
	}
}
