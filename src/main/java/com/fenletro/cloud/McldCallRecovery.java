/*
 * Runs account recovery for mcld_agent in two asynchronous steps: a McldCallCacsDh exchange, then
 * a cacs_recovery_req built from the context's user and language. An error from the exchange ends
 * the flow early. Otherwise the server reply is reduced to one error string, with null meaning
 * success, and posted once to the context's handler unless the context was cancelled.
 */
package com.fenletro.cloud;

import android.os.Handler;
import android.os.Message;

import com.fenletro.util.MLog;

import org.json.JSONObject;

/**
 * An helper class for assist the mcld_agent to do the account recovery work
 * 
 *
 */
 public class McldCallRecovery  {
    
	 //Context that associated with mcld_agent
	 private mcld_agent mAgent = null;

	 //mcld_ctx_account_recovery pointer for using to return the result
	 private mcld_ctx_account_recovery mCtx = null;

	
	  /**
	 * Constructor Function
	 * @param  agent The context that associated with mcld_agent
	 * @param  ctx_account_recovery The context to return the result to
	 */
	public McldCallRecovery(mcld_agent agent, mcld_ctx_account_recovery ctx_account_recovery){
		    mAgent = agent;
		    mCtx = ctx_account_recovery;
	        // The recovery request is sent only from this callback, after the exchange reports
	        // null.
	        McldCallCacsDh call_cacs_dh = new McldCallCacsDh(agent);
	        call_cacs_dh.setOnDhCompletedListener(new McldCallCacsDh.OnDhCompletedListener() {
	        	
	        	@Override
				public void onDhCompleted(String result) {
					if (result != null) {
						sendRet(result);
					} else {
						accountRecovery();
					}
				}
			});
	    	call_cacs_dh.start();
	    	
	}
	 
	 

		private void accountRecovery() {
			String user_msg = "{nid:'" + mAgent.getNidBaseLid() + "', user:'" + quoteValue(mCtx.user)
						  	  + "' , lang:'" + quoteValue(mCtx.now_lang) + "', param:[{name:'spv',value:'v1'},{name:'appid',value:'" + mAgent.mApp.getPackageName() +"'}]}";
			sendMsg("cacs_recovery_req", user_msg, mHandleCacsRecoveryAck);
		}

		/**
		 * Prepares a value for the single-quoted message text. JSONObject.quote escapes
		 * backslashes, double quotes and control characters, the wrapping quotes are dropped, and
		 * single quotes get a backslash; for example, a'b"c becomes a\'b\"c. A null value becomes
		 * the text null.
		 */
		private static String quoteValue(String value) {
			String quoted = JSONObject.quote(String.valueOf(value));
			return quoted.substring(1, quoted.length() - 1).replace("'", "\\'");
		}
	   
		/**
		 * Created in a field initializer with the default constructor, so replies run on the
		 * Looper of the thread that built this object.
		 */
		Handler mHandleCacsRecoveryAck = new Handler() {
	    	public void handleMessage(Message msg) {
	    		mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
	    		String errorString = getError(ret_send_msg);
				sendRet(errorString);
	    	} 
	    };
	    
	    /**
	     * A transport error in result takes precedence. Otherwise a non-empty result field in the
	     * reply JSON is the error, and a missing or empty field yields null.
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
			// A cancelled context receives no message at all.
			if (!mCtx.isCancelled) {
				mcld_ret_account_recovery ret_account_recovery = new mcld_ret_account_recovery();
			
				ret_account_recovery.result = errorString;
				ret_account_recovery.ctx_id = mCtx.getId();
			
				Message retMessage = mCtx.handler.obtainMessage();
				retMessage.obj = ret_account_recovery;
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
