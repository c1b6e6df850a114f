/*
 * Signs a user in through a chain of asynchronous steps. The constructor sets the stored server,
 * validates the credentials and starts the McldCallCacsDh exchange; on success login() sends
 * cacs_login_req. mHandlerCacsLoginAck stores the session and credentials, then requests devices;
 * mHandlerCcmGetDeviceAck sets the protocol version and posts the final result to mCtx.handler.
 * The no-argument Handlers bind to the constructing thread's Looper, so the object must be created
 * on a thread that has one.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenletro.util.MLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

// 与服务器连接类
public class McldCallSignIn {
	mcld_agent mAgent = null;
	mcld_ctx_sign_in mCtx = null;
	private Context mContext = null;

	public McldCallSignIn(mcld_agent agent, mcld_ctx_sign_in ctx) {
		mAgent = agent;
		mCtx = ctx;
		mContext = mAgent.mApp;

		// Resets "server" to the cached signal server first; a non-empty ctx.srv then overrides
		// it, and McldCallSendMsg uses this value as the default host.
		SharedPrefsUtils.setParam(mContext, "server",
				SharedPrefsUtils.getParam(mContext, "signal_server_cache"));

		String srv = ctx.srv;
		if (srv != null && !srv.equals("")) {
			SharedPrefsUtils.setParam(mContext, "server", srv);
		}
		
        // Invalid input is reported through mCtx.handler before any network step starts.
        if(ctx.user==null || ctx.user.length()==0) {
        	MLog.e("User name can not be null");
        	sendRet(mcld_ret_sign_in.ERR_INVALID_USER);
        	return;
        }
        if(ctx.passwd==null || ctx.passwd.length()==0) {
        	MLog.e("Pass can not be null");
        	sendRet(mcld_ret_sign_in.ERR_INVALID_PASS);
        	return;
        }
		
		McldCallCacsDh dh = new McldCallCacsDh(agent);
		dh.setOnDhCompletedListener(new McldCallCacsDh.OnDhCompletedListener() {
			@Override
			public void onDhCompleted(String result) {
				// A non-null result is a DH error passed straight to the caller; null means
				// success and continues to login.
				if (result != null) {
					sendRet(result);
				} else {
					login();
				}
			}
		});
		dh.start();
	}

	private void login() {
        byte[] passwdB;
		try {
			// When is_encrypted is 0 the plain password is hashed with md5_ex_encrypt; otherwise
			// the stored bytes are used as they are. Either way they are then enciphered with
			// mShareKey.
			passwdB = mCtx.passwd.getBytes("ISO-8859-1");
	        if(mCtx.is_encrypted==0) {
	        	passwdB = mAgent.mMEncrypt.md5_ex_encrypt(mCtx.passwd.getBytes("ISO-8859-1"));
	        }
		} catch (UnsupportedEncodingException e) {
			passwdB = null;
			e.printStackTrace();
		}
		
	    String passwdS = mAgent.mMEncrypt.mdes_enc_hex(passwdB, mAgent.mShareKey.getBytes());
	        
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("lid:'" + mAgent.mLid + "', ");
		builder.append("nid:'" + mAgent.getNidBaseLid() + "', ");
		// The user name goes through JSONObject.quote, so quotes and backslashes in it are
		// escaped.
		builder.append("user:" + JSONObject.quote(mCtx.user) + " , ");
		builder.append("pass:'" + passwdS + "', ");
		builder.append("session_req:1, ");
		builder.append("param:[{name:'spv',value:'v1'},{name:'appid',value:'"+mAgent.mApp.getPackageName()+"'}]}");

		sendMsg("cacs_login_req", builder.toString(), mHandlerCacsLoginAck);
	}

	Handler mHandlerCacsLoginAck = new Handler() {
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString;
			errorString = getError(ret_send_msg);
			if (errorString != null) {
				sendRet(errorString);
				return;
			}

			JSONObject jsonObject = (JSONObject)ret_send_msg.obj;
			if(jsonObject==null) return;
				
			String str_sid = jsonObject.optString("sid");
			// Skips the first two characters of "sid" and parses the rest as hex, so "0x1a" gives
			// 26.
			mAgent.mSid = Long.parseLong(str_sid.substring(2), 16);
			mAgent.mSeq = jsonObject.optInt("seq");
			
			// Credentials are persisted only after a successful login reply.
			if (mCtx.user != SharedPrefsUtils.getParam(mContext, "user"))
				SharedPrefsUtils.setParam(mContext, "user", mCtx.user);
			if (mCtx.passwd != SharedPrefsUtils.getParam(mContext, "pass"))
				SharedPrefsUtils.setParam(mContext, "pass", mCtx.passwd);
			if (mCtx.is_encrypted != (Integer) SharedPrefsUtils.getParam(mContext, "encrypted"))
				SharedPrefsUtils.setParam(mContext, "encrypted", mCtx.is_encrypted);
            
            sendMsg("CcmGetDeviceRequest", "{Session:{Nid:'"+ mAgent.getNidBaseSid() + "'}}", mHandlerCcmGetDeviceAck);
		}
	};
	
	Handler mHandlerCcmGetDeviceAck = new Handler() {
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString;
			// An error does not stop this step: "spv" is still read when data exists, and the
			// error, or null on success, becomes the final sign-in result.
			errorString = getError(ret_send_msg);

			JSONObject jsonData = (JSONObject)ret_send_msg.obj;
			if(jsonData!=null) {
				String spv = jsonData.optString("spv");
				// "v1" switches later outgoing messages to version 1; any other value selects 0.
				if(spv!=null && spv.equalsIgnoreCase("v1")) {
					mAgent.mMcldCallSendMsg.mSpv = 1;
				}
				else {
					mAgent.mMcldCallSendMsg.mSpv = 0;
				}
			}
			sendRet(errorString);
		}
	};
	
	Handler mHandlerMmqCreateAck = new Handler() {
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString;
			errorString = getError(ret_send_msg);
			if (errorString != null) {
				sendRet(errorString);
				return;
			}
			
			JSONObject jsonObject = (JSONObject)ret_send_msg.obj;
			if(jsonObject==null) return;
			
			// The queue id is stored and sent as hqid with the subscribe request.
			String mQid = jsonObject.optString("qid");
			SharedPrefsUtils.setParam(mContext, "qid", mQid);
			
			// subscribe
        	mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
            ctx.msg_type = "ccm_subscribe";
            ctx.msg_json = "{sess:{nid:'"+ mAgent.getNidBaseSid() + "'}}";
            ctx.handler = mHandlerCcmSubscribeAck;
            ctx.qid = mQid;
            mAgent.send_msg(ctx);
		}
	};
	
	Handler mHandlerCcmSubscribeAck = new Handler() {
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString;
			errorString = getError(ret_send_msg);
			sendRet(errorString);
		}
	};

	/**
	 * A null result reports success; nothing is posted once the sign-in context is cancelled.
	 */
	private void sendRet(String result) {
		if(mCtx.isCancelled) return;
		mcld_ret_sign_in ret = new mcld_ret_sign_in();
        ret.result = result;
        ret.ctx_id = mCtx.getId();

        Message msg = mCtx.handler.obtainMessage();
    	msg.obj = ret;
    	mCtx.handler.sendMessage(msg);
	}

	// get error text
	private String getError(mcld_ret_send_msg ret_send_msg) {
		// A transport error from McldCallSendMsg takes precedence; otherwise a non-empty "result"
		// field is normalised by AgentUtils.err_adjust. Null means no error.
		String errorString = null;
		if (ret_send_msg.result != null) {
			MLog.e("ret_send_msg return "+ret_send_msg.result);
			errorString = ret_send_msg.result;
			return errorString;
		}

		String result = ret_send_msg.obj == null ? "" : ((JSONObject) ret_send_msg.obj).optString("result");
		if (result.length() > 0) {
			errorString = AgentUtils.err_adjust(result);
		}
		return errorString;
	}

	/**
	 * Leaves host, destination and timeouts as the new context's defaults.
	 */
	private void sendMsg(String type, String json, Handler handler) {
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
        ctx.msg_type = type;
        ctx.msg_json = json;
        ctx.handler = handler;
        mAgent.send_msg(ctx);
	}
}
