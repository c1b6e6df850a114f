/*
 * Shows the settings screen and saves each choice into the app's parameter store through
 * mApp.SetParam. onCreate reads the same keys back to fill the buffer-time label and the three
 * switches. Clicks open a buffer-time picker or the ringtone screen, or ask for a market rating.
 * The clear-cache button deletes stored files and preferences and then sends the user back to
 * sign-in. onResume reloads the ringtone label so it shows the value after returning from the
 * ringtone screen.
 */
package com.fenletro.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.util.MResource;

import java.util.List;

public class McldActivityOption extends McldActivity implements
		View.OnClickListener,SwitcherButton.onCheckChangeListener {

	private TextView mTextViewBufferTime;
	private Button mButtonClearCache;
	private TextView mTextViewRingtone;
	private SwitcherButton mSwitcherButtonFullScreen;
	private SwitcherButton mSwitcherButtonSound;
	private SwitcherButton mSwitcherButtonVibrate;
	private FileUtils fileUtils;

	private ViewGroup mViewGroupBufferTime;
	private ViewGroup mViewGroupRingtone;
	private ViewGroup mViewGroupScore;

	private String[] mBufferTimeArray;
	/**
	 * Position of the current choice in mBufferTimeArray; it is derived from the stored
	 * "butter_time" value and becomes the preselected row of the picker dialog.
	 */
	private int mBufferTimeIndex=0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_option"));
		fileUtils = FileUtils.getInstance(this);
		setActivityTitle(getString(MResource.getStringIdByName(this,
				"mcs_settings")));
		setActivityBackEvent();
		mButtonClearCache = (Button) findViewById(MResource.getViewIdByName(
				this, "cache_clear"));
		mButtonClearCache.setOnClickListener(this);
		mTextViewBufferTime = (TextView) findViewById(MResource.getViewIdByName(
				this, "butter_time"));
		mTextViewRingtone = (TextView) findViewById(MResource.getViewIdByName(
				this, "ringtone_choose"));

		mSwitcherButtonFullScreen = (SwitcherButton) findViewById(MResource
				.getViewIdByName(this, "switcherButtonFullScreen"));
		mSwitcherButtonSound = (SwitcherButton) findViewById(MResource
				.getViewIdByName(this, "switcherButtonSound"));
		mSwitcherButtonVibrate = (SwitcherButton) findViewById(MResource
				.getViewIdByName(this, "switcherButtonVibrate"));

		mSwitcherButtonFullScreen.setOnCheckChangeListener(this);
		mSwitcherButtonSound.setOnCheckChangeListener(this);
		mSwitcherButtonVibrate.setOnCheckChangeListener(this);

		TextView mTextViewVersion = (TextView) findViewById(MResource
				.getViewIdByName(this, "ipc_verson"));
		mTextViewVersion.setText(mVersionName);
		mBufferTimeArray = getResources().getStringArray(
				MResource.getArrayIdByName(this, "video_butter_time"));
		
		int mBufferTime=(Integer) mApp.GetParam("butter_time");
        // Integer division maps the stored milliseconds back to a row: 10000 gives index 2, and
        // the 3000 stored for row 0 gives 3000/5000 = 0.
        mBufferTimeIndex=mBufferTime/5000;
		mTextViewBufferTime.setText(mBufferTimeArray[mBufferTimeIndex]);

		mViewGroupBufferTime = (ViewGroup) findViewById(MResource
				.getViewIdByName(this, "video_viewgroup"));
		mViewGroupBufferTime.setOnClickListener(this);
		mViewGroupScore = (ViewGroup) findViewById(MResource.getViewIdByName(
				this, "score_viewgroup"));
		mViewGroupScore.setOnClickListener(this);
		mViewGroupRingtone = (ViewGroup) findViewById(MResource
				.getViewIdByName(this, "notify_ringtone"));
		mViewGroupRingtone.setOnClickListener(this);
		if(hasMarketApp(this.getPackageName())){
			mViewGroupScore.setVisibility(View.VISIBLE);
		}
		
		mSwitcherButtonFullScreen.setChecked((Boolean)mApp.GetParam("fullscreen"));
		mSwitcherButtonSound.setChecked((Boolean)mApp.GetParam("notifycation_sound"));
		mSwitcherButtonVibrate.setChecked((Boolean)mApp.GetParam("notifycation_vibrate"));

	}

	public void onResume() {
		super.onResume();
		// Concatenating with an empty string turns the stored object into text; this runs on every
		// resume so a ringtone picked in McldActivityRingtone shows at once.
		mTextViewRingtone.setText(mApp.GetParam("ringtone")+"");
	}

	@Override
	public void onClick(View v) {
		
		if (v == mViewGroupBufferTime) {
			// 创建单选按钮
			new AlertDialog.Builder(this)
					.setTitle(
							MResource.getStringIdByName(this,
									"mcs_buffer_time"))
					.setSingleChoiceItems(mBufferTimeArray, mBufferTimeIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mTextViewBufferTime
											.setText(mBufferTimeArray[which]);
									mBufferTimeIndex = which;
									// Row 0 is saved as 3000 ms, and every other row as
									// which*5000, so row 3 stores 15000. Both forms divide back to
									// the same index in onCreate.
									mApp.SetParam("butter_time", which ==0 ? 3000 : which*5000 );

									dialog.dismiss();
								}
							}).create().show();

		} else {
			if (v == mViewGroupRingtone) {
				startActivity(new Intent(this, McldActivityRingtone.class));
			}
			if(v == mButtonClearCache){
				createConfirmDialog(0, getString(MResource.getStringIdByName(
						this, "mcs_clear_cache_signout_hint")),
						new OnConfirmDialogListener() {

							@Override
							public void positive(int id) {
								// The cache directory, the device directory and the "Crash" files
								// are deleted, and then all of "mcld_sharedPrefs" is wiped. This
								// is why the user must sign in again afterwards.
								fileUtils.deleteFile(mApp.CACHE_PATH);
								fileUtils.deleteFile(mApp.DEVICE_PATH);
								fileUtils.deleteFile("Crash");
				                SharedPreferences sp = getSharedPreferences("mcld_sharedPrefs", MODE_PRIVATE);
				                SharedPreferences.Editor editor = sp.edit();
				                editor.clear();
				                editor.commit();
								showToast(getString(MResource.getStringIdByName(
										McldActivityOption.this,"mcs_successfully_cleared_cache")));
								// FLAG_ACTIVITY_CLEAR_TOP and the "clear" extra bring the sign-in
								// screen up on top of a cleared back stack, and finish() closes
								// the settings screen as well.
								startActivity(new Intent(McldActivityOption.this,McldActivitySignIn.class).putExtra("clear", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								finish();
							}

							@Override
							public void negative(int id) {

							}
						}).show();
			}else if(v==mViewGroupScore) {
				scoreSoftware(this.getPackageName());
			}
		}
	}
	/**
	 * //存在谷歌市场，则可以跳转到谷歌市场进行软件评分
	 * @param packageName
	 */
	private void scoreSoftware(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * 判断该设备上是否有市场存在（即是否安装有相关的市场软件，如Google、anzhi、hiapk、baidu）
	 * @param packageName
	 */
	private boolean hasMarketApp(String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setData(Uri.parse("market://details?id=" + packageName));
		//该queryIntentActivities方法为官方提供的查询Activities的方法
		//其中PackageManager.MATCH_DEFAULT_ONLY 该选项表明只有在清单文件中给某个Activity标注了 <intent-filter>中包含借到 android.intent.category.DEFAULT 元素时才返回
		List<ResolveInfo> marketActivityList = getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// A non-empty list means at least one default-category activity can open the link.
		if(marketActivityList.size() != 0)return true;
		
		return false;
	}

	@Override
	public void OnChanged(SwitcherButton switcherButton, boolean isChecked) {
		// Each switch writes to its own key, and these are the same keys onCreate reads to set the
		// switches' starting state.
		if(switcherButton==mSwitcherButtonFullScreen){
			 mApp.SetParam("fullscreen", isChecked);
		}else if(switcherButton==mSwitcherButtonSound){
			 mApp.SetParam("notifycation_sound", isChecked);
		}else if(switcherButton==mSwitcherButtonVibrate){
			 mApp.SetParam("notifycation_vibrate", isChecked);
		}
	}
}
