/*
 * Creates an account for mcld_agent. A McldCallCacsDh exchange runs first, and only when it
 * reports null is a cacs_reg_req sent with the saved lid, the user, and the password passed
 * through passwd_encrypt. The reply, or an exchange error, becomes one error string, null for
 * success. It is posted as an mcld_ret_account_create carrying the context id, unless the context
 * has been cancelled. The reply handler is bound to the Looper of the constructing thread.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenletro.util.MLog;

import org.json.JSONObject;

/**
 * An helper class for assist the mcld_agent to do account create relative work
 * 
 *
 */
public class McldCallRegist  {
	 //Context that associated with mcld_agent
	 private mcld_agent mAgent = null;
	 private Context mContext = null;

	 //mcld_ctx_account_create pointer for using to return the result
	 private mcld_ctx_account_create mCtx = null;

	
	  /**
	 * Constructor Function
	 * @param  agent The context that associated with mcld_agent
	 * @param  ctx_account_create the context to return the result to
	 */
	 public McldCallRegist(mcld_agent agent, mcld_ctx_account_create ctx_account_create){
		    mAgent = agent;
		    mContext = mAgent.mApp;
		    mCtx = ctx_account_create;
	        // A non-null exchange result is an error code and is reported without sending the
	        // registration.
	        McldCallCacsDh call_cacs_dh = new McldCallCacsDh(agent);
	        call_cacs_dh.setOnDhCompletedListener(new McldCallCacsDh.OnDhCompletedListener() {
	        	
	        	@Override
				public void onDhCompleted(String result) {
					if (result != null) {
						sendRet(result);
					} else {
						startRegist();
					}
				}
			});
	    	call_cacs_dh.start();
	 }
		
		private void startRegist() {
			// If getParam returns null here, quoteValue sends the text null as the lid.
			String mlid = (String)SharedPrefsUtils.getParam(mContext, "lid");
			String user_msg = "{lid:'" + quoteValue(mlid) + "', user:'" + quoteValue(mCtx.user)
					  	  + "' , pass:'" + quoteValue(mAgent.passwd_encrypt(mCtx.passwd)) + "', param:[{name:'appid',value:'" + mContext.getPackageName() +"'}]}";
			sendMsg("cacs_reg_req", user_msg, mHandlerCacsRegAck);
		}

		/**
		 * Lets values sit inside single quotes in the message. The JSON escapes are applied first,
		 * then each single quote is backslashed; for example, O'k gives O\'k.
		 */
		private static String quoteValue(String value) {
			String quoted = JSONObject.quote(String.valueOf(value));
			return quoted.substring(1, quoted.length() - 1).replace("'", "\\'");
		}
		
		Handler mHandlerCacsRegAck = new Handler() {
	    	public void handleMessage(Message msg) {
	    		mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
	    		String errorString = getError(ret_send_msg);
				sendRet(errorString);
	    	} 
	    };
	    
	    /**
	     * Prefers the transport error in result. A reply whose result field is missing or empty
	     * counts as success and gives null.
	     */
	    private String getError(mcld_ret_send_msg ret_send_msg) {
	    	String errorString = null;
	    	if (ret_send_msg.result != null) {
	    		MLog.e("ret_send_msg return " + ret_send_msg.result);
	    		errorString = ret_send_msg.result;
	    	} else {
	    		JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
	            String result = jsonObject.optString("result");
	    		if (result.length()>0) {
	    			MLog.e("ret_send_msg return " + result);
	    			errorString = result;
	    		}
	    	}
	    	return errorString;
		}
		
		private void sendRet(String errorString) {
			if (!mCtx.isCancelled) {
				mcld_ret_account_create ret_account_create = new mcld_ret_account_create();
			
				ret_account_create.result = errorString;
				// ctx_id lets the receiver match this answer to the request context it came from.
				ret_account_create.ctx_id = mCtx.getId();
			
				Message retMessage = mCtx.handler.obtainMessage();
				retMessage.obj = ret_account_create;
				retMessage.sendToTarget();
			}
		}
				
	    /**
	     * A shortcut for calling the mcld_agent.send_msg
	     * @param msg_type the message type
	     * @param msg_json the json formatted message
	     * @param handler the handler to callback
	     */
		private void sendMsg(String msg_type, String msg_json, Handler handler) {
			mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
			ctx_send_msg.msg_type = msg_type;
			ctx_send_msg.msg_json = msg_json;
			ctx_send_msg.handler = handler;
			mAgent.send_msg(ctx_send_msg);
		}
		
}
