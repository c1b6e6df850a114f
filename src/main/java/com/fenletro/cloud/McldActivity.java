/*
 * Base for every screen. onCreate caches the McldApp and the version name, subclasses register the
 * request they start through setCurrentRequest and setRequestId, and onDestroy closes the progress
 * dialog and cancels that request. Dialogs and toasts are built on this activity.
 */
package com.fenletro.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenletro.util.MResource;

/**
 * Base of the app's screens: the title bar of the layout, the progress dialog, toasts, the
 * confirm dialog and the request in progress, which is cancelled when the screen goes.
 */
public class McldActivity extends Activity {
	public McldApp mApp;
	public String mVersionName;
	private ProgressDialog mProgressDialog;
	private mcld_ctx mCurrentRequest;

	public interface OnConfirmDialogListener {
		void positive(int id);

		void negative(int id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest's application class to be McldApp.
		mApp = (McldApp) getApplication();
		try {
			mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves the version empty rather than null.
			mVersionName = "";
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before the activity goes, so its window does not outlive the
		// activity.
		dismissProgressDialog();
		// Cancels the context given last to setCurrentRequest, so a reply to a screen that has
		// gone is not delivered to it.
		mApp.mAgent.req_cancel(mCurrentRequest);
		super.onDestroy();
	}

	public void setActivityTitle(String title) {
		((TextView) findViewById(MResource.getViewIdByName(this, "activity_title"))).setText(title);
	}

	public void setActivityBackEvent() {
		findViewById(MResource.getViewIdByName(this, "button_back")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	public void setCurrentRequest(mcld_ctx ctx) {
		mCurrentRequest = ctx;
	}

	/**
	 * The id is static and shared by all screens, so the last screen to call this decides which
	 * replies AgentHandler lets through.
	 */
	public void setRequestId(long id) {
		AgentHandler.sRequestId = id;
	}

	public void displayProgressDialog() {
		// One dialog is made per activity and reused, so repeated calls do not stack dialogs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.show();
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void HideSoftKeyBoard(Activity activity) {
		// Uses the given activity's focused view; when nothing has focus, the keyboard is left as
		// it is.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * The dialog is returned unshown. The id comes back in positive or negative, so one listener
	 * can serve several dialogs.
	 */
	public Dialog createConfirmDialog(final int id, String message,
			final OnConfirmDialogListener listener) {
		return new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.positive(id);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.negative(id);
					}
				}).create();
	}
}
