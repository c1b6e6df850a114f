/*
 * Binds a list of mcld_msg records to rows of an XListView. getView fills each row with localized
 * type and code labels, a formatted date, an index, an optional video duration and a new-message
 * badge. It then asks mapp.mAgent.pic_get for the thumbnail named by img_thumb_token. Each request
 * carries mAgentPicloadHandler, which finds the waiting ImageView in the list by its token tag and
 * sets the bitmap. refreshListView swaps in a new list and unread count, and taps on a thumbnail
 * go to the registered OnListItemClickListener with the message's img_token.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletro.cloud.XListView.XListView;
import com.fenletro.util.MResource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class infoAdapt extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	private List<mcld_msg> list;
	/**
	 * Count of leading rows that show the new badge. It is 0 from the constructor until
	 * refreshListView sets it.
	 */
	private int mUnReadCounts;
	/**
	 * The handler searches this list's views for the thumbnail whose tag matches a reply's token.
	 */
	private XListView mXlistView;

	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById. The thumbnail ImageView's own tag is separate and holds a token.
	 */
	public class ViewHolder {
		public TextView mTextViewType;
		public TextView mTextViewCode;
		public TextView mTextViewDate;
		public ImageView mImageViewSnap;
		public TextView mTextViewNewLogo;
		public TextView mTextViewVideoTime;
		public TextView mTextViewIndex;
	}

	/**
	 * Receives the tapped row position and that message's img_token. It is called only when the
	 * message has an img_token.
	 */
	public interface OnListItemClickListener {
		void onListItemClick(int pos, String msgToken);
	}

	private OnListItemClickListener listener;

	public void setOnListItemClickListener(OnListItemClickListener listener) {
		this.listener = listener;
	}

	private McldApp mapp = new McldApp();
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the adapter and
	 * handles replies there. A message with a null obj is ignored; otherwise obj must be an
	 * mcld_ret_pic_get.
	 */
	Handler mAgentPicloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				return;
			}

			mcld_ret_pic_get ret = (mcld_ret_pic_get) msg.obj;
			// findViewWithTag only finds rows currently attached to the list. If the row was
			// scrolled away or re-tagged for another message, the lookup returns null and the
			// image is dropped.
			ImageView mImageView = (ImageView) mXlistView
					.findViewWithTag(ret.token);
			if (ret.img != null && mImageView != null) {
				mImageView.setImageBitmap((Bitmap) ret.img);
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	};
	String mImageToken;

	/**
	 * Stores the given list reference and unread count before notifyDataSetChanged, so the redraw
	 * uses both new values.
	 */
	public void refreshListView(List<mcld_msg> infoList, int nUnReadCounts) {
		mUnReadCounts = nUnReadCounts;
		list = infoList;
		notifyDataSetChanged();
	}

	/**
	 * The list must not be null, since getCount reads its size directly.
	 */
	public infoAdapt(Context context, List<mcld_msg> list,
			XListView mXlistView, McldApp app) {
		mUnReadCounts = 0;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		this.mXlistView = mXlistView;
		this.mapp = app;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		final mcld_msg msg = list.get(position);
		if (convertView == null) {
			// 使用 listview_alarm_item 作为Layout
			convertView = layoutInflater.inflate(
					MResource.getLayoutIdByName(context, "listview_alarm_item"), null);
			// 减少findView的次数
			mViewHolder = new ViewHolder();
			mViewHolder.mTextViewType = (TextView) convertView
					.findViewById(MResource.getViewIdByName(context, "type"));
			mViewHolder.mTextViewCode = (TextView) convertView
					.findViewById(MResource.getViewIdByName(context, "code"));
			mViewHolder.mTextViewDate = (TextView) convertView
					.findViewById(MResource.getViewIdByName(context, "date"));
			mViewHolder.mImageViewSnap = (ImageView) convertView
					.findViewById(MResource.getViewIdByName(context, "image_snap"));
			mViewHolder.mTextViewNewLogo = (TextView) convertView
					.findViewById(MResource.getViewIdByName(context, "textview_new"));
			mViewHolder.mTextViewVideoTime = (TextView) convertView
					.findViewById(MResource.getViewIdByName(context, "video_time"));
			mViewHolder.mTextViewIndex = (TextView) convertView
					.findViewById(MResource.getViewIdByName(context, "text_index"));

			// 设置缓存的对象
			convertView.setTag(mViewHolder);
		} else {
			// view已经存在，直接通过tag取出
			mViewHolder = (ViewHolder) convertView.getTag();
			// A recycled row still shows the previous message's thumbnail, and its tag still names
			// that thumbnail's token. Resetting it to the placeholder and clearing the tag keeps that
			// thumbnail, or a late reply for it, off the row while the new one loads, or when the
			// new message has none.
			mViewHolder.mImageViewSnap.setImageResource(MResource
					.getDrawableIdByName(context, "camera_logo"));
			mViewHolder.mImageViewSnap
					.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mViewHolder.mImageViewSnap.setTag(null);
		}

		mViewHolder.mTextViewType.setText(ccmMsgGetTextByType(msg.type));
		mViewHolder.mTextViewCode.setText(ccmMsgGetTextByCode(msg.type,
				msg.code));
		mViewHolder.mTextViewDate.setText(paserTime(msg.date));
		// Shows msg_id followed by ' . ', so id 7 appears as '7 . '.
		mViewHolder.mTextViewIndex.setText(msg.msg_id + " . ");
		// video_length is read as a decimal string of milliseconds; for example, '65000' shows as
		// 00:01:05 after the duration label. A non-numeric value makes parseInt throw
		// NumberFormatException. An empty or absent value clears the text, so a recycled row does
		// not keep an old duration.
		if (msg.fields.get("video_length") != null
				&& ((String) msg.fields.get("video_length")).length() != 0) {
			mViewHolder.mTextViewVideoTime.setText(context.getString(MResource
					.getStringIdByName(context, "mcs_duration"))
					+ "\ufffd\ufffd"
					+ msToTime(Integer.parseInt((String) msg.fields
							.get("video_length"))));
		} else
			mViewHolder.mTextViewVideoTime.setText("");
		// Unread messages are taken to be the first mUnReadCounts items: with a count of 3,
		// positions 0 to 2 show the badge and the rest hide it. Both branches set visibility
		// because the row may be recycled.
		if (position < mUnReadCounts)
			mViewHolder.mTextViewNewLogo.setVisibility(View.VISIBLE);
		else
			mViewHolder.mTextViewNewLogo.setVisibility(View.GONE);

		// A blank or missing token skips the load entirely.
		if (msg.fields != null && msg.fields.get("img_thumb_token") != null
				&& ((String) msg.fields.get("img_thumb_token")).trim().length() != 0) {
			mImageToken = (String) msg.fields.get("img_thumb_token");
			// The tag is set before the request, so the handler's findViewWithTag can match the
			// reply to this row.
			mViewHolder.mImageViewSnap.setTag(mImageToken);

			mcld_ctx_pic_get mCtxImgMsg = new mcld_ctx_pic_get();
			mCtxImgMsg.sn = msg.sn;
			mCtxImgMsg.handler = mAgentPicloadHandler;
			mCtxImgMsg.token = mImageToken;

			// A new request is sent on every bind, including re-binds during scrolling, and
			// mapp.CACHE_PATH is passed through with it.
			mapp.mAgent.pic_get(mCtxImgMsg, mapp.CACHE_PATH);
		}

		// The listener is replaced on each bind, so its closure holds this row's current msg and
		// position. A tap does nothing when the message has no img_token or no listener is
		// registered.
		mViewHolder.mImageViewSnap
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (msg.fields != null
								&& msg.fields.get("img_token") != null) {
							String imgToken = (String) msg.fields
									.get("img_token");
							if (listener != null) {
								listener.onListItemClick(position, imgToken);
							}
						}
					}
				});

		return convertView;
	}

	/**
	 * Formats a millisecond span as HH:mm:ss by treating it as a date in GMT. For example, 65000
	 * gives 00:01:05 and 3723000 gives 01:02:03.
	 */
	public static String msToTime(long ms) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		// GMT keeps the local zone offset from being added to the duration.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return simpleDateFormat.format(ms);
	}

	/**
	 * Matches type and code case-insensitively, and both arguments must be non-null. For the six
	 * types device, record, play, sdcard, config and alert, only their own codes are looked up, so
	 * type 'play' with code 'download' returns 'download' unchanged. The final code-only branches
	 * apply just to other types; for example, type 'upgrade' with 'download' gives the
	 * mcs_download text, and 'free' and 'finish' both give mcs_finish.
	 */
	private String ccmMsgGetTextByCode(String msgType, String msgCode) {
		int msgCodeResId = 0;
		if (msgType.equalsIgnoreCase("device")) {
			if (msgCode.equalsIgnoreCase("online")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_online");
			} else if (msgCode.equalsIgnoreCase("offline")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_offline");
			}
		} else if (msgType.equalsIgnoreCase("record")) {
			if (msgCode.equalsIgnoreCase("segment")) {
				msgCodeResId = MResource
						.getStringIdByName(context, "mcs_segment");
			}
		} else if (msgType.equalsIgnoreCase("play")) {
			if (msgCode.equalsIgnoreCase("stop")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_stop");
			} else if (msgCode.equalsIgnoreCase("start")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_start");
			}
		} else if (msgType.equalsIgnoreCase("sdcard")) {
			if (msgCode.equalsIgnoreCase("insert")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_inserted");
			} else if (msgCode.equalsIgnoreCase("remove")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_removed");
			} else if (msgCode.equalsIgnoreCase("failure")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_fault");
			} else if (msgCode.equalsIgnoreCase("mount")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_mount");
			} else if (msgCode.equalsIgnoreCase("umount")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_unmounted");
			}
		} else if (msgType.equalsIgnoreCase("config")) {
			if (msgCode.equalsIgnoreCase("CcmSetAudioEncoderConfiguration")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_audio_encoder_config");
			} else if (msgCode.equalsIgnoreCase("CcmSetAudioSourceConfiguration")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_mic");
			} else if (msgCode.equalsIgnoreCase("CcmSetAudioOutputConfiguration")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_speaker");
			} else if (msgCode.equalsIgnoreCase("CcmSetVideoEncoderConfiguration")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_video_codec");
			} else if (msgCode.equalsIgnoreCase("CcmSetVideoSource")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_isp");
			} else if (msgCode.equalsIgnoreCase("CcmSetNetworkInfo")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_network");
			} else if (msgCode.equalsIgnoreCase("CcmSetOsd")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_osd");
			} else if (msgCode.equalsIgnoreCase("CcmSetDeviceNick")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_nick");
			}
		} else if (msgType.equalsIgnoreCase("alert")) {
			if (msgCode.equalsIgnoreCase("motion_alert")) {
				msgCodeResId = MResource.getStringIdByName(context,
						"mcs_motion");
			} else if (msgCode.equalsIgnoreCase("io_alert")) {
				msgCodeResId = MResource.getStringIdByName(context, "mcs_io");
			}
		} else if (msgCode.equalsIgnoreCase("start")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_start");
		} else if (msgCode.equalsIgnoreCase("stop")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_stop");
		} else if (msgCode.equalsIgnoreCase("free")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_finish");
		} else if (msgCode.equalsIgnoreCase("init")) {
			msgCodeResId = MResource.getStringIdByName(context,
					"mcs_upgrade_init");
		} else if (msgCode.equalsIgnoreCase("download")) {
			msgCodeResId = MResource.getStringIdByName(context,
					"mcs_download");
		} else if (msgCode.equalsIgnoreCase("apply")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_check");
		} else if (msgCode.equalsIgnoreCase("erase")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_erasing");
		} else if (msgCode.equalsIgnoreCase("write")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_writing");
		} else if (msgCode.equalsIgnoreCase("finish")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_finish");
		} else if (msgCode.equalsIgnoreCase("fail")) {
			msgCodeResId = MResource.getStringIdByName(context, "mcs_fail");
		}

		// An id of 0 means no branch matched, and the raw code is shown instead.
		if (msgCodeResId != 0) {
			return context.getString(msgCodeResId);
		}
		return msgCode;
	}

	/**
	 * Case-insensitive lookup of the type label, and msgType must be non-null. 'record' and
	 * 'video' share mcs_record, and any unmatched type, such as 'foo', is returned as is.
	 */
	private String ccmMsgGetTextByType(String msgType) {
		int msgTypeResId = 0;
		if (msgType.equalsIgnoreCase("device")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_device");
		} else if (msgType.equalsIgnoreCase("config")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_config");
		} else if (msgType.equalsIgnoreCase("snapshot")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_snapshot");
		} else if (msgType.equalsIgnoreCase("play")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_play");
		} else if (msgType.equalsIgnoreCase("sdcard")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_sdcord");
		} else if (msgType.equalsIgnoreCase("date")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_date_time");
		} else if (msgType.equalsIgnoreCase("reboot")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_reboot");
		} else if (msgType.equalsIgnoreCase("alert")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_alarm");
		} else if (msgType.equalsIgnoreCase("record")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_record");
		} else if (msgType.equalsIgnoreCase("upgrade")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_upgrade");
		} else if (msgType.equalsIgnoreCase("motion")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_motion");
		} else if (msgType.equalsIgnoreCase("pir")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_pir");
		} else if (msgType.equalsIgnoreCase("io")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_io");
		} else if (msgType.equalsIgnoreCase("alerter")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_alert_on");
		} else if (msgType.equalsIgnoreCase("osd")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_osd");
		} else if (msgType.equalsIgnoreCase("nick")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_nick");
		} else if (msgType.equalsIgnoreCase("speaker")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_speaker");
		} else if (msgType.equalsIgnoreCase("mic")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_mic");
		} else if (msgType.equalsIgnoreCase("audio")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_audio");
		} else if (msgType.equalsIgnoreCase("isp")) {
			msgTypeResId = MResource.getStringIdByName(context,
					"mcs_color_saturation");
		} else if (msgType.equalsIgnoreCase("video")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_record");
		} else if (msgType.equalsIgnoreCase("network")) {
			msgTypeResId = MResource.getStringIdByName(context, "mcs_network");
		}

		if (msgTypeResId != 0) {
			return context.getString(msgTypeResId);
		}
		return msgType;
	}

	/**
	 * timestamp is in seconds and is scaled to milliseconds. The formatter uses the device's
	 * default time zone, so 0 shows as 1970-01-01 00:00:00 only on a UTC device.
	 */
	public static String paserTime(long timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date = new Date(timestamp * 1000);
		return simpleDateFormat.format(date);
	}
}
