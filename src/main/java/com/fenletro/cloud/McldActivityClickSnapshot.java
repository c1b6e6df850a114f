/*
 * Shows a series of snapshots from one camera in up to five image slots. The intent supplies the
 * serial, "spv", "img_token" and "click_times"; mClickTimes picks the slot through getCurrentView.
 * getPicture then requests the image with pic_get, and mAgentPicGetHandler scales the returned
 * bitmap to the slot, saves it to a timestamped file and shows it. Each onResume after the first
 * moves to the next slot and fetches again, unless McldActivityPlay.mClickTimes is 1 or
 * mClickTimes is 0, in which case the activity finishes. getCurrentView must run before
 * getPicture, because both getPicture and the handler use mCurrentProgressBar and
 * mCurrentImageView.
 */
package com.fenletro.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class McldActivityClickSnapshot extends McldActivity implements View.OnClickListener{
	/**
	 * A new Matrix is the identity; it is applied to each slot after its image is set.
	 */
	Matrix matrix = new Matrix();
	FileUtils mFileUtils;
	private LinearLayout mDoubleLayout;
	private Bitmap mBitmap;
	private ImageView mCurrentImageView, mImageView0, mImageView1, mImageView2,
			mImageView3, mImageView4, mImageViewSave;
	private ProgressBar mCurrentProgressBar, mProgressBar0, mProgressBar1,
			mProgressBar2, mProgressBar3, mProgressBar4;
	private Button mButtonBack;
	private String mSpv, mImg_token;
	private String mSerialNumber;
	private float mStartX;
	private View mView;
	/**
	 * The first onResume follows onCreate directly, so it loads the slot from the intent without
	 * advancing.
	 */
	private boolean mFirstEnter = true;
	/**
	 * Slot index 0 to 4; any value above 4 switches to shifting the slots along.
	 */
	private int mClickTimes;
	/**
	 * The file name holds the date and the time to the second. For example, 2026-12-16 14:07:33
	 * gives "2026-12-16-14-07-33".
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	Handler mAgentPicGetHandler = new AgentHandler() {
		public void handleMsg(Message msg) {

			mcld_ret_pic_get ret_pic_get = (mcld_ret_pic_get) msg.obj;
			if (ret_pic_get.result == null) {
				mBitmap = (Bitmap) ret_pic_get.img;
				mCurrentProgressBar.setVisibility(View.GONE);
				if (mBitmap != null) {
					// The bitmap is stretched to exactly the view's size, without keeping its
					// aspect. For example, a 640x360 bitmap in a 320x240 view gives scales of 0.5
					// and about 0.667, which yields a 320x240 copy.
					float widthscale = (float) mCurrentImageView.getWidth()
							/ (float) mBitmap.getWidth();
					float heightscale = (float) mCurrentImageView.getHeight()
							/ (float) mBitmap.getHeight();
					Matrix bitmapMatrix = new Matrix();
					bitmapMatrix.postScale(widthscale, heightscale);
					// mBitmap now holds the scaled copy, which onDestroy recycles.
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
							mBitmap.getWidth(), mBitmap.getHeight(),
							bitmapMatrix, true);
					setImageViewBitmap(mBitmap);
				} else {
					// With no bitmap in the reply, the slot shows the camera_logo drawable as its
					// background.
					mCurrentImageView.setBackgroundResource(MResource
							.getDrawableIdByName(McldActivityClickSnapshot.this,
									"camera_logo"));
				}
			} else {
				showToast(MResource.getStringValueByName(
						McldActivityClickSnapshot.this, "mcs_snapshot_failed"));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mFirstEnter) {
			mFirstEnter = false;
		} else {
			// Reads a static counter on McldActivityPlay. A value of 1 there, or a single-shot
			// start here (0), ends this screen on return.
			if (McldActivityPlay.mClickTimes == 1 || mClickTimes == 0) {
				finish();
				return;
			}
			// For example, starting with click_times 2 loads slot 2, and later returns load slots
			// 3 and 4. After that the count passes 4 and the shifting branch in setImageViewBitmap
			// takes over.
			mClickTimes++;
		}
		getCurrentView(mClickTimes);
		getPicture();
	}

	private final void initView() {
		setContentView(MResource.getLayoutIdByName(this,
				"activity_snapshotclick"));
		mDoubleLayout = (LinearLayout) findViewById(MResource.getViewIdByName(
				this, "double_click"));
		mProgressBar0 = (ProgressBar) findViewById(MResource.getViewIdByName(
				this, "progressBar0"));
		mProgressBar1 = (ProgressBar) findViewById(MResource.getViewIdByName(
				this, "progressBar1"));
		mProgressBar2 = (ProgressBar) findViewById(MResource.getViewIdByName(
				this, "progressBar2"));
		mProgressBar3 = (ProgressBar) findViewById(MResource.getViewIdByName(
				this, "progressBar3"));
		mProgressBar4 = (ProgressBar) findViewById(MResource.getViewIdByName(
				this, "progressBar4"));
		mImageView0 = (ImageView) findViewById(MResource.getViewIdByName(this,
				"snopshot0"));
		mImageView1 = (ImageView) findViewById(MResource.getViewIdByName(this,
				"snopshot1"));
		mImageView2 = (ImageView) findViewById(MResource.getViewIdByName(this,
				"snopshot2"));
		mImageView3 = (ImageView) findViewById(MResource.getViewIdByName(this,
				"snopshot3"));
		mImageView4 = (ImageView) findViewById(MResource.getViewIdByName(this,
				"snopshot4"));
		mButtonBack = (Button) findViewById(MResource.getViewIdByName(this, "button_back"));
		mButtonBack.setOnClickListener(this);

	}

	private final void initData() {
		Intent intent = getIntent();
		mSerialNumber = intent.getStringExtra("SerialNumber");
		mSpv = intent.getStringExtra("spv");
		mImg_token = intent.getStringExtra("img_token");
		mClickTimes = intent.getIntExtra("click_times", 0);
		// With click_times 0, only slot 0 is used and the double-click area stays hidden.
		if (mClickTimes == 0) {
			mDoubleLayout.setVisibility(View.GONE);
		}
		mFileUtils = FileUtils.getInstance(this, getFilesDir().getPath());
		MLog.e(mClickTimes + "");

	}

	private void getPicture() {
		// With no token, nothing is requested and the progress bar stays as it is.
		if (mImg_token != null && mImg_token.length() > 0) {
			mCurrentProgressBar.setVisibility(View.VISIBLE);
			mcld_ctx_pic_get ctx_pic_get = new mcld_ctx_pic_get();
			ctx_pic_get.sn = mSerialNumber;
			ctx_pic_get.handler = mAgentPicGetHandler;
			ctx_pic_get.token = mImg_token;
			// Only the exact string "1" sets the flag; otherwise the request keeps its default
			// flag.
			if (mSpv != null && mSpv.equals("1")) {
				ctx_pic_get.flag = 1;
			}
			mApp.mAgent.pic_get(ctx_pic_get, mApp.CACHE_PATH);
			setCurrentRequest(ctx_pic_get);
			setRequestId(ctx_pic_get.getId());
		}
	}

	private void setImageViewBitmap(Bitmap bitmap) {
		try {
			// The file name comes from df, so two pictures taken in the same second share a name.
			// A failed save is only printed, and the picture is still displayed.
			mFileUtils.saveBitmap(mApp.LOCAL_VIDEO,
					df.format(Long.valueOf(System.currentTimeMillis())), bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Once more than five pictures have arrived, slots 2, 3 and 4 move down into slots 1, 2
		// and 3, and the new bitmap goes into slot 4. Slot 0 keeps the first picture.
		if (mClickTimes > 4) {
			mImageView1.setImageDrawable(mImageView2.getDrawable());
			mImageView1.setImageMatrix(matrix);
			mImageView2.setImageDrawable(mImageView3.getDrawable());
			mImageView2.setImageMatrix(matrix);
			mImageView3.setImageDrawable(mImageView4.getDrawable());
			mImageView3.setImageMatrix(matrix);
			mImageView4.setImageBitmap(bitmap);
			mImageView4.setImageMatrix(matrix);
		} else {
			mCurrentImageView.setImageBitmap(bitmap);
			mCurrentImageView.setImageMatrix(matrix);
		}
	}

	private void getCurrentView(int position) {
		switch (position) {
		case 0:
			mCurrentImageView = mImageView0;
			mCurrentProgressBar = mProgressBar0;
			break;
		case 1:
			mCurrentImageView = mImageView1;
			mCurrentProgressBar = mProgressBar1;
			break;
		case 2:
			mCurrentImageView = mImageView2;
			mCurrentProgressBar = mProgressBar2;
			break;
		case 3:
			mCurrentImageView = mImageView3;
			mCurrentProgressBar = mProgressBar3;
			break;
		case 4:
			mCurrentImageView = mImageView4;
			mCurrentProgressBar = mProgressBar4;
			break;
		// Positions above 4 leave the previous slot selected, which after the normal progression
		// is slot 4.
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Only the last scaled bitmap held in mBitmap is recycled here.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mButtonBack) {
			finish();
		}
	}
}
