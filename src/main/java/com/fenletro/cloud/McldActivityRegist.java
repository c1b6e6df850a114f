/*
 * Takes a user name and a password typed twice, checks them in a fixed order and stops at the
 * first failure with a toast. Valid input goes to mApp.mAgent.account_create, with mHandleRegist
 * as the reply handler. A string resource decides whether the user name must be an email address,
 * and this flag also chooses what happens on success. In email mode a confirmation dialog is shown
 * before closing; otherwise the name and password are returned to the caller as the activity
 * result.
 */
package com.fenletro.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenletro.util.MResource;

public class McldActivityRegist extends McldActivity implements View.OnClickListener{
	private EditText mEditTextUser = null;
	private EditText mEditTextPass = null;
	private EditText mEditTextPass2 = null;
	private Button mButtonSignin = null;
	/**
	 * Set only when the resource "mcs_enable_email" equals "true". It switches the user field to
	 * email input and changes both the validation and the success path.
	 */
	private boolean mEnableEmail = false;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_regist"));
		init();
	}

	private void init(){
		setActivityTitle(getString(MResource.getStringIdByName(this, "mcs_sign_up")));
		setActivityBackEvent();
		mButtonSignin = (Button)findViewById(MResource.getViewIdByName(this, "button_signin"));
		mButtonSignin.setOnClickListener(this);
		mEditTextUser = (EditText)findViewById(MResource.getViewIdByName(this, "edittext_user"));
		if (MResource.getStringValueByName(this, "mcs_enable_email", "false").equals("true")) {
			mEnableEmail = true;
		}
		
		if (mEditTextUser != null && mEnableEmail) {
			mEditTextUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditTextUser
					.setHint(getString(MResource.getStringIdByName(this,"mcs_input_email_addr")));
		}
		
		mEditTextPass = (EditText)findViewById(MResource.getViewIdByName(this, "edittext_pass"));
		mEditTextPass2 = (EditText)findViewById(MResource.getViewIdByName(this, "edittext_pass2"));
        // The user field and the first password field move focus onward, while the second password
        // field closes input.
        mEditTextUser.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEditTextPass2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditTextPass.setImeOptions(EditorInfo.IME_ACTION_NEXT);  
	}

	@Override
	public void onClick(View v) {
		if(v==mButtonSignin){
			HideSoftKeyBoard(McldActivityRegist.this);
			// The order of the checks is: user name empty, user name shorter than 6 characters,
			// format check, password fields empty, either password shorter than 6, and the two
			// passwords differing. Only one toast shows per click.
			if (TextUtils.isEmpty(mEditTextUser.getText())) {
				showToast(getString(MResource.getStringIdByName(this,
						"mcs_blank_username")));
			} 
			else if (mEditTextUser.getText().length() < 6) {
				showToast(getString(MResource.getStringIdByName(this,
						"mcs_user_letter_range_hint")));
			}
			else {
				if (mEnableEmail) {
					if (!mEditTextUser.getText().toString().matches("[a-zA-Z0-9]([_|\\-.a-zA-Z0-9]*[a-zA-Z0-9])?@[a-zA-Z0-9]([_|\\-.a-zA-Z0-9]*[a-zA-Z0-9])?\\.*[a-zA-Z]")) {
						showToast(getString(MResource.getStringIdByName(this,"mcs_invalid_email_addr")));
						return;
					}
				}else{
					// Without email mode, the only format rule is that the name must not start
					// with a digit, so "1abcdef" is rejected and "abc123" passes.
					if (mEditTextUser.getText().toString().matches("[0-9].*")) {
						showToast(getString(MResource.getStringIdByName(this,"mcs_begin_with_the_letters")));
						return;
					}
				}
				
				if (TextUtils.isEmpty(mEditTextPass.getText())
						|| TextUtils.isEmpty(mEditTextPass2.getText())) {
					showToast(getString(MResource.getStringIdByName(this,"mcs_blank_password")));
				} else {
					if (mEditTextPass.getText().length() < 6
							|| mEditTextPass2.getText().length() < 6) {
						showToast(getString(MResource.getStringIdByName(this,"mcs_password_range_hint")));
					} else {
						if (!mEditTextPass.getText().toString()
								.equals(mEditTextPass2.getText().toString())) {
							showToast(getString(MResource.getStringIdByName(this,"mcs_password_input_inconsistent")));
						} else {
							// The progress dialog stays up until mHandleRegist gets the reply. The
							// request and its id are recorded on this activity.
							displayProgressDialog();
							// The request carries mHandleRegist, so the reply arrives there.
							// Recording the request and its id on the activity ties the reply to
							// this screen.
							mcld_ctx_account_create ctx=new mcld_ctx_account_create();
							ctx.user=mEditTextUser.getText().toString();
							ctx.passwd=mEditTextPass.getText().toString();
							ctx.handler=mHandleRegist;
							mApp.mAgent.account_create(ctx);
							setCurrentRequest(ctx);
							setRequestId(ctx.getId());
						}
					}
				}
			}
		}
	}
	
	Handler mHandleRegist = new AgentHandler() {

		public void handleMsg(Message msg) {
			// The progress dialog is closed first on every reply, whether it reports an error or
			// success.
			dismissProgressDialog();
			mcld_ret_account_create ret = (mcld_ret_account_create)msg.obj;
			// A non-null result is an error code, and ErrorUtils turns it into a long toast; the
			// screen stays open so the user can retry.
			if (ret.result != null) {
				Toast.makeText(McldActivityRegist.this,ErrorUtils.getError(McldActivityRegist.this, ret.result),Toast.LENGTH_LONG).show();
			} else{
				if (mEnableEmail) {
						dismissProgressDialog();
						AlertDialog.Builder builder = new AlertDialog.Builder(McldActivityRegist.this);
						builder.setMessage(getString(MResource.getStringIdByName(McldActivityRegist.this, "mcs_sign_up_confirmation")));
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								});
						builder.create().show();
				} else {
					// The launching intent is reused as the result, so the caller receives "user"
					// and "password" with RESULT_OK and can fill in its own sign-in fields.
					Intent intent = getIntent();
					intent.putExtra("user", mEditTextUser.getText().toString());
					intent.putExtra("password", mEditTextPass.getText()
							.toString());
					McldActivityRegist.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};
}
