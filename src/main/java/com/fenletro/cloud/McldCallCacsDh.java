/*
 * Runs only the key-exchange part of the sign-in chain. start() looks up the server and then sends
 * a Diffie-Hellman request. The reply supplies a shared key and a lid, which are stored on the
 * agent and in preferences. Outcomes go to an OnDhCompletedListener instead of a Handler, with
 * null meaning success. The listener must be set before start() is called, or the result is
 * dropped.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenletro.util.MLog;

import org.json.JSONObject;

public class McldCallCacsDh
{
	private mcld_agent mAgent = null;
	private Context mContext = null;
	
	private String mServer = null;
	private int mDhMod = 0;
	
	public McldCallCacsDh(mcld_agent agent)
	{
		mAgent = agent;
		mContext = mAgent.mApp;
	}
	
	public void start()
	{
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.refer = mAgent;
		// msg_json is left unset here, unlike the per-user lookup in McldCallActiveClient.
		ctx_send_msg.handler = mHandlerCmipcgwGetAck;
		new McldCallGetServer(ctx_send_msg);
	}
	
	Handler mHandlerCmipcgwGetAck = new Handler()
	{
		public void handleMessage(Message msg)
		{
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;		
			String error = ret_send_msg.result;
			if (error != null) {
				MLog.e("McldCallGetServer return " + error);
				sendRet(error);
				return;
			}
			
			mServer = (String)ret_send_msg.obj;			
			if (mServer != null) {
				startDh();
			}	
		}
	};
	
	private void startDh()
	{
		// Uses the same PRIME and ROOT as McldCallActiveClient. mDhMod keeps the handle until the
		// reply arrives.
		mDhMod = mAgent.mMEncrypt.dh_create(McldCallGetServer.PRIME, McldCallGetServer.ROOT);
		String key_a2b = mAgent.mMEncrypt.dh_get_public_key(mDhMod);
		sendMsg("cacs_dh_req", "{bnum_prime:'" + McldCallGetServer.PRIME + "', root_num:'" + McldCallGetServer.ROOT + "' , key_a2b:'" + key_a2b + "', tid:0}", mHandlerCacsDhAck);
	}
	
	
	Handler mHandlerCacsDhAck = new Handler()
	{
		public void handleMessage(Message msg)
		{
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString = getError(ret_send_msg);
			if (errorString != null) {
				// On a failed exchange, the stored server is blanked to "" before the error is
				// reported.
				SharedPrefsUtils.setParam(mContext, McldApp.PARAM_KEY_SERVER, "");
				sendRet(errorString);
				return;
			}
			
			JSONObject obj = (JSONObject)ret_send_msg.obj;
			// Success is reported even when the reply carries no JSON object; in that case no key
			// or lid is stored.
			if (obj != null) {
				String key_b2a = obj.optString("key_b2a");
				MLog.i("key_b2a:" + key_b2a);
				
				String share_key = mAgent.mMEncrypt.dh_get_share_key(mDhMod, key_b2a);
				mAgent.mShareKey = share_key;
				
				String lid = obj.optString("lid");
				// Same lid rule: drop the first two characters and read the rest as hex, so
				// "0x00ff" gives 255.
				mAgent.mLid = Long.parseLong(lid.substring(2), 16);
				
				SharedPrefsUtils.setParam(mContext, McldApp.PARAM_KEY_SHARE_KEY, share_key);
				SharedPrefsUtils.setParam(mContext, McldApp.PARAM_KEY_LID, lid);
			}
			
			sendRet(null);
		}
	};
	
	public interface OnDhCompletedListener {
		public void onDhCompleted(String result);
	}

	private OnDhCompletedListener mOnDhCompletedListener;
	
	public void setOnDhCompletedListener(OnDhCompletedListener l) {
		mOnDhCompletedListener = l;
	}
	
	private String getError(mcld_ret_send_msg ret_send_msg) {
		String errorString = null;
		
		if (ret_send_msg.result != null) {
			MLog.e("ret_send_msg return " + ret_send_msg.result);
			errorString = ret_send_msg.result;
		} else {
			JSONObject obj = (JSONObject)ret_send_msg.obj;
			String result = obj == null ? "" : obj.optString("result");
			// Unlike McldCallActiveClient, any non-empty result field counts as an error and is
			// returned verbatim, with no mapping to sign-in keys.
			if (result.length() > 0) {
				MLog.e("ret_send_msg return " + result);
				errorString = result;
			}
		}
		
		return errorString;
	}
	
	// Callback
	private void sendRet(String result) {
		if (mOnDhCompletedListener != null) {
			mOnDhCompletedListener.onDhCompleted(result);
		}
	}
	
	private void sendMsg(String type, String msg, Handler handler) {
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.msg_type = type;
		ctx_send_msg.msg_json = msg;
		ctx_send_msg.handler = handler;
		if (mServer != null) {
			ctx_send_msg.host = mServer;
		}
		mAgent.send_msg(ctx_send_msg);
	}
	
}
