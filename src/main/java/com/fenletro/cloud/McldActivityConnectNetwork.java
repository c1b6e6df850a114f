/*
 * First step in choosing how the device named by the "sn" extra joins a network. The Wi-Fi button
 * opens McldActivityWifiSmartCfgPass, and the Ethernet button opens
 * McldActivityWizardAddDevOffline with networktype set to true. The back button and the back key
 * both return to McldActivityWizardAddDevSn. Every path passes sn on and finishes this activity.
 * isSupportWifiCfg sends smart_wifi_get, and its reply only closes the progress dialog.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

public class McldActivityConnectNetwork extends McldActivity {
	private Button mBack;
	private TextView mDeviceId;
	private Button mConnectWifiButton;
	private Button mConnectEthernetButton;
	/**
	 * Starts empty and is replaced only when the intent carries "sn".
	 */
	private String mSn = "";
	private String mPass = "";
	private mcld_dev mDev = null;
	private String mFirmwareVersion;
	private boolean mEnableSmartWifiCfg = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this,
				"activity_wifi_ethernet_cfg"));
		Intent intent = getIntent();
		if (intent.getStringExtra("sn") != null) {
			mSn = intent.getStringExtra("sn");
			MLog.e("ConnectNetwork_mSn= " + mSn);
		}
		mConnectWifiButton = (Button) findViewById(MResource.getViewIdByName(
				this, "select_wifi_cfg"));
		mConnectWifiButton.setVisibility(View.VISIBLE);
		mDeviceId = (TextView) findViewById(MResource.getViewIdByName(this,
				"textview_devid"));
		// Appends to the label text from the layout. For example, a label "ID" with serial "A1"
		// reads "ID: A1".
		mDeviceId.setText(mDeviceId.getText() + ": " + mSn);
		mBack = (Button) findViewById(MResource.getViewIdByName(this,
				"button_back"));
		mBack.setOnClickListener(mBackListener);

		mConnectWifiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(McldActivityConnectNetwork.this,
						McldActivityWifiSmartCfgPass.class).putExtra("sn", mSn));
				// Finishing here keeps this screen off the back stack once a path is chosen.
				McldActivityConnectNetwork.this.finish();

			}
		});

		mConnectEthernetButton = (Button) findViewById(MResource
				.getViewIdByName(this, "select_ethernet_cfg"));

		mConnectEthernetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(McldActivityConnectNetwork.this,
						McldActivityWizardAddDevOffline.class).putExtra("sn", mSn).putExtra("networktype", true));
				McldActivityConnectNetwork.this.finish();
			}
		});

	}

	/**
	 * Shows the progress dialog before sending; the reply handler closes it.
	 */
	public void isSupportWifiCfg() {
		displayProgressDialog();
		mcld_ctx_wifi_get ctx_wifi_get = new mcld_ctx_wifi_get();
		ctx_wifi_get.sn = mSn;
		ctx_wifi_get.handler = mAgentSmartWifiCfgGetHandler;
		mApp.mAgent.smart_wifi_get(ctx_wifi_get);
		setCurrentRequest(ctx_wifi_get);
		setRequestId(ctx_wifi_get.getId());
	}

	Handler mAgentSmartWifiCfgGetHandler = new AgentHandler() {
		// The reply's content is not read; only the dialog is closed.
		public void handleMsg(Message msg) {
			dismissProgressDialog();

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reopens the serial entry screen with the same sn and finishes this one. Every key, back
		// included, still falls through to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent in = new Intent();
			in.putExtra("sn", mSn);
			in.setClass(this, McldActivityWizardAddDevSn.class);
			startActivity(in);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Does the same as the back-key path in onKeyDown.
	 */
	View.OnClickListener mBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent in = new Intent();
			in.putExtra("sn", mSn);
			in.setClass(McldActivityConnectNetwork.this, McldActivityWizardAddDevSn.class);
			startActivity(in);
			finish();

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
