/*
 * Lists the cameras attached to one box, whose serial number arrives in the "SerialNumber" extra,
 * in a pull-to-refresh grid. refreshBoxInfo sends a box_get request through mApp.mAgent, and
 * mAgentIpcsGetHandler stores the returned ipcs array in cls_ipcs and hands it to the adapter. A
 * tap opens playback for that camera. A long-press records mPosition and shows a delete popup,
 * whose click sends box_set for cls_ipcs[mPosition].sn; a successful reply triggers another
 * refresh. The grid listeners index into cls_ipcs, so they rely on a box_get reply having filled
 * it.
 */
package com.fenletro.cloud;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletro.cloud.pull.library.PullToRefreshBase;
import com.fenletro.cloud.pull.library.PullToRefreshGridView;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class McldActivityBoxInfo extends McldActivity {

	PullToRefreshGridView mPullToRefreshGridView;
	private GridView mGridViewDev;
	private LinearLayout mPlaysurface;
	private BoxInfoAdapter mBoxInfoAdapter;
	/**
	 * Filled only by a successful box_get reply; grid positions index straight into this array,
	 * and it stays null until the first reply arrives.
	 */
	mcld_cls_ipcs[] cls_ipcs;
	String mSerialNumber = "";
	private PopupWindow mPopupDelete;
	private TextView mTextDelete;
	private LinearLayout mSettings_main, msettingAll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_box_info"));
		setActivityBackEvent();
		mSerialNumber = getIntent().getStringExtra("SerialNumber");
		setActivityTitle("box:" + mSerialNumber);
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(MResource
				.getViewIdByName(this, "pull_refresh_grid"));
		mGridViewDev = mPullToRefreshGridView.getRefreshableView();
		mGridViewDev.setOnItemClickListener(mOnItemClickListener);
		mGridViewDev.setOnItemLongClickListener(mOnItemLongClickListener);
		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						refreshBoxInfo();

					}
				});
		mPlaysurface = (LinearLayout) findViewById(MResource.getViewIdByName(
				this, "playsurface"));
		mSettings_main = (LinearLayout) this.findViewById(MResource
				.getViewIdByName(this, "settings_main"));
		msettingAll = (LinearLayout) this.findViewById(MResource
				.getViewIdByName(this, "sets"));
		mSettings_main.setOnClickListener(mManageOnClickListener);
		// The adapter receives cls_ipcs as it stands now, before any reply; later data reaches it
		// through refreshBoxinfo.
		mBoxInfoAdapter = new BoxInfoAdapter(this, cls_ipcs, mSerialNumber,
				mGridViewDev);
		mGridViewDev.setAdapter(mBoxInfoAdapter);
		LayoutInflater inflater = LayoutInflater.from(this);
		View popView = inflater.inflate(
				MResource.getLayoutIdByName(this, "popup_localdelete"), null);
		mPopupDelete = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		// Adjusts the popup's scroll listener before the popup is ever shown.
		fixPopupWindow(mPopupDelete);
		// A background drawable together with setFocusable(true) lets a touch outside the popup,
		// or the back key, close it.
		mPopupDelete.setBackgroundDrawable(new BitmapDrawable());
		mPopupDelete.setFocusable(true);
		mTextDelete = (TextView) popView.findViewById(MResource
				.getViewIdByName(this, "popup_delete"));

		mTextDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupDelete.dismiss();
				MLog.e("delete box video!");
				mcld_ctx_box_set ctx_box_set = new mcld_ctx_box_set();
				ctx_box_set.handler = mAgentBoxSetHandler;
				ctx_box_set.sn = mSerialNumber;
				MLog.e("mPosition:" + mPosition);
				// mPosition was written by the long-press listener just before this popup
				// appeared, so it names the cell that was pressed.
				ctx_box_set.ipc_sn = cls_ipcs[mPosition].sn;
				// The reply arrives on mAgentBoxSetHandler.
				mApp.mAgent.box_set(ctx_box_set);
			}
		});
		displayProgressDialog();
		refreshBoxInfo();
	}

	View.OnClickListener mManageOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mSettings_main) {
				Intent intents = new Intent(McldActivityBoxInfo.this,
						McldActivityManage.class);
				intents.putExtra("SerialNumber", mSerialNumber);
				// If McldActivityManage is already in the task, the activities above it are
				// cleared; this screen then finishes as well.
				intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intents);
				finish();

			}

		}
	};

	/**
	 * Written on long-press and read later by the delete popup's click listener.
	 */
	private int mPosition;
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A cell whose array entry is null does nothing.
			if (cls_ipcs[position] != null) {
				startActivity(new Intent(McldActivityBoxInfo.this,
						McldActivityNewPlayBack1.class).putExtra(
						"SerialNumber", mSerialNumber).putExtra("SerialNumber1",
						cls_ipcs[position].sn));
			}
		}
	};
	AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// showAsDropDown puts the popup below the cell; the offsets pull it back up. For a
			// 300x200 cell, the popup's left edge sits 100 px right of the cell's left edge, and
			// its top sits 100 px up, at the cell's vertical middle.
			mPopupDelete.showAsDropDown(view, view.getWidth() / 3,
					-view.getHeight() / 2);
			mPosition = position;
			// Returning true consumes the long-press, so the plain item click does not also fire.
			return true;
		}
	};

	Handler mAgentBoxSetHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissProgressDialog();
			mcld_ret_box_set ret_box_set = (mcld_ret_box_set) msg.obj;
			// A null result means the removal succeeded. The list is fetched again, and the
			// progress dialog stays up until the box_get reply dismisses it.
			if (ret_box_set.result == null) {
				refreshBoxInfo();
				displayProgressDialog();
			} else {
				Toast.makeText(
						McldActivityBoxInfo.this,
						ErrorUtils.getError(McldActivityBoxInfo.this,
								ret_box_set.result), Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler mAgentIpcsGetHandler = new AgentHandler() {
		public void handleMsg(Message msg) {

			dismissProgressDialog();
			// Ends the pull-to-refresh spinner on success and on failure alike.
			mPullToRefreshGridView.onRefreshComplete();
			mcld_ret_box_get ret_box_get = (mcld_ret_box_get) msg.obj;

			if (ret_box_get.result == null) {
				// Keeping the same array the adapter shows keeps click positions aligned with the
				// visible cells.
				cls_ipcs = ret_box_get.ipcs;
				mBoxInfoAdapter.refreshBoxinfo(ret_box_get.ipcs);
			} else {
				Toast.makeText(
						McldActivityBoxInfo.this,
						ErrorUtils.getError(McldActivityBoxInfo.this,
								ret_box_get.result), Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Used for the first load, for pull-to-refresh and after a successful delete; every reply goes
	 * to mAgentIpcsGetHandler.
	 */
	public void refreshBoxInfo() {
		mcld_ctx_box_get ctx_box_get = new mcld_ctx_box_get();
		ctx_box_get.sn = mSerialNumber;
		ctx_box_get.handler = mAgentIpcsGetHandler;
		ctx_box_get.flag = 1;
		mApp.mAgent.box_get(ctx_box_get);
		setCurrentRequest(ctx_box_get);
		setRequestId(ctx_box_get.getId());

	}

	/*
	 * Called when the activity is about to be destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * On old platforms, wraps the popup's scroll listener so it is skipped
	 * once the anchor view is gone.
	 */
	private void fixPopupWindow(final PopupWindow window) {
		// Runs only on platform versions older than ICE_CREAM_SANDWICH; newer versions keep the
		// popup unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// Reads private PopupWindow fields by name through reflection. If a field is
				// missing or cannot be read, the exception is caught below and the popup keeps its
				// own listener.
				final Field fAnchor = PopupWindow.class
						.getDeclaredField("mAnchor");
				fAnchor.setAccessible(true);
				final Field listener = PopupWindow.class
						.getDeclaredField("mOnScrollChangedListener");
				listener.setAccessible(true);

				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener
						.get(window);
				ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
					public void onScrollChanged() {
						try {
							// The anchor is held as a WeakReference. With no anchor, or one
							// already collected, the original listener is skipped.
							WeakReference<View> mAnchor = (WeakReference<View>) fAnchor
									.get(window);
							if (mAnchor == null
									|| mAnchor.get() == null)
								return;
							originalListener.onScrollChanged();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				};

				// Swaps the wrapper in place of the popup's own listener.
				listener.set(window, newListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
