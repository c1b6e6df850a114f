/*
 * Signs in an account as a chain of asynchronous steps, each reply arriving on a Handler that
 * starts the next request. The constructor checks the user name and password, then asks
 * McldCallGetServer for that user's server. Once the server is known, a Diffie-Hellman exchange
 * yields a shared key and a lid, which are stored on the agent and in preferences. The password is
 * then sent hashed and encrypted with that key. Failures and the final success (a null result) are
 * posted to the caller's handler held in mCtx.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenletro.util.MLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class McldCallActiveClient {
	private mcld_agent mAgent;
	private Context mContext;
	
	private mcld_ctx_account_active mCtx;
	private String mServer;
	/**
	 * Handle of the DH state created once the server is known. mHandlerCacsDhAck reuses it to
	 * derive the shared key, and it stays 0 until then.
	 */
	private int mDhMod = 0;
	
	public McldCallActiveClient(mcld_agent agent, mcld_ctx_account_active ctx) {
		mAgent = agent;
		mContext = mAgent.mApp;
		mCtx = ctx;
		
		// Validation failures post their result from inside the constructor and skip the server
		// lookup, so mCtx.handler must already be set before construction.
		if (mCtx.user == null || mCtx.user.length() == 0) {
			MLog.e("User name can not be null");
			sendRet(mcld_ret_account_active.ERR_INVALID_USER);
			return;
		}
		
		if (mCtx.passwd == null || mCtx.passwd.length() == 0) {
			MLog.e("Pass can not be null");
			sendRet(mcld_ret_account_active.ERR_INVALID_PASS);
			return;
		}
		// look up the server for this user
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.refer = mAgent;
		// JSONObject.quote escapes the name, so a user a"b travels as "a\"b" inside the JSON text.
		ctx_send_msg.msg_json = "{user:" + JSONObject.quote(mCtx.user) + "}";
		// Instance field initializers run before this constructor body, so the handler fields are
		// already assigned when they are passed on here.
		ctx_send_msg.handler = mHandlerCmipcgwGetAck;
		new McldCallGetServer(ctx_send_msg);
	}
	
	/**
	 * Created with the no-argument Handler constructor, so each handler is bound to the Looper of
	 * the thread that constructs this object.
	 */
	Handler mHandlerCmipcgwGetAck = new Handler() {
		public void handleMessage(Message msg)
		{
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;			
			if (ret_send_msg.result != null) {
				MLog.e("ret_send_msg return " + ret_send_msg.result);
				sendRet(ret_send_msg.result);
				return;
			}
			
			mServer = (String)ret_send_msg.obj;			
			if (mServer != null) {				
				// DH
				mDhMod = mAgent.mMEncrypt.dh_create(McldCallGetServer.PRIME, McldCallGetServer.ROOT);
				String key_a2b = mAgent.mMEncrypt.dh_get_public_key(mDhMod);
				// Sends the prime, the root and this side's public key. sendMsg routes the request
				// to the mServer value assigned just above.
				sendMsg("cacs_dh_req", "{bnum_prime:'" + McldCallGetServer.PRIME + "', root_num:'" + McldCallGetServer.ROOT + "' , key_a2b:'" + key_a2b + "', tid:0}", mHandlerCacsDhAck);
				
			}	
		}
	};	
	
	Handler mHandlerCacsDhAck = new Handler() {
		public void handleMessage(Message msg)
		{	
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString = getError(ret_send_msg);
			if (errorString != null) {
				sendRet(errorString);
				return;
			}
			
			JSONObject obj = (JSONObject)ret_send_msg.obj;
			
			if (obj != null) {
				String key_b2a = obj.optString("key_b2a");
				MLog.i("key_b2a:"+key_b2a);
				
				String share_key = mAgent.mMEncrypt.dh_get_share_key(mDhMod, key_b2a);
				mAgent.mShareKey = share_key;
				
				String lid = obj.optString("lid");
				// Drops the first two characters of lid and reads the rest as hex, so "0x1a" gives
				// 26. A lid shorter than two characters, or with non-hex digits, makes this throw.
				mAgent.mLid = Long.parseLong(lid.substring(2), 16);
				
				SharedPrefsUtils.setParam(mContext, McldApp.PARAM_KEY_SHARE_KEY, share_key);
				SharedPrefsUtils.setParam(mContext, McldApp.PARAM_KEY_LID, lid);
				
				// login
				byte[] passwd = null;
				try {
					// ISO-8859-1 maps each character to a single byte. The bytes are hashed by
					// md5_ex_encrypt, then encrypted with the shared key's bytes into hex for the
					// pass field.
					passwd = mCtx.passwd.getBytes("ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byte[] md5passwd = mAgent.mMEncrypt.md5_ex_encrypt(passwd);
				String mdes_enc_hex = mAgent.mMEncrypt.mdes_enc_hex(md5passwd, share_key.getBytes());
				// Sends lid, nid from getNidBaseLid, the quoted user and the encrypted password,
				// plus spv and appid (this package name) parameters.
				sendMsg("cacs_login_req", 
						"{lid:'"+lid+"', nid:'"+mAgent.getNidBaseLid()+"', user:"+JSONObject.quote(mCtx.user)+" , pass:'"+mdes_enc_hex+"', session_req:1, param:[{name:'spv',value:'v1'},{name:'appid',value:'"+mAgent.mApp.getPackageName()+"'}]}",
						mHandlerCacsLoginAck);
			} 
			
        }
	};	
	
	Handler mHandlerCacsLoginAck = new Handler() {
		public void handleMessage(Message msg)
		{	
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
			String errorString = getError(ret_send_msg);
			if (errorString != null) {
				sendRet(errorString);
				return;
			}
			
			// A null result tells the caller that sign-in succeeded.
			sendRet(null);
		}
	};

	
	private String getError(mcld_ret_send_msg ret_send_msg) {
		String errorString = null;
		
		// A transport-level result wins. Otherwise an empty or absent JSON result means success
		// and returns null. The two known user and password messages map to sign-in error keys, so
		// "Invalid pass" becomes "err.sign_in.pass.invalid", and any other text is passed through
		// unchanged.
		if (ret_send_msg.result != null) {
			MLog.e("ret_send_msg return " + ret_send_msg.result);
			errorString = ret_send_msg.result;
		} else {
			JSONObject obj = (JSONObject)ret_send_msg.obj;
			String result = obj == null ? "" : obj.optString("result");
			if (result.length() <= 0) {
				// Do nothing
			} else if (result.equals("accounts.user.unknown") || result.equals("Invalid user")) {
				errorString = "err.sign_in.user.invalid";
			} else if (result.equals("accounts.pass.invalid") || result.equals("Invalid pass")) {
				errorString = "err.sign_in.pass.invalid";
			} else {
				errorString = result;
			}
		}
		
		return errorString;
	}
	
	// Callback
	private void sendRet(String result) {
		mcld_ret_account_active ret_account_active = new mcld_ret_account_active();
		
		ret_account_active.result = result;
		// Tags the reply with its type before posting it to the caller's handler.
		ret_account_active.ret_type = "mcld_ret_account_active";
		
		Message msgRet = mCtx.handler.obtainMessage();
		msgRet.obj = ret_account_active;
		
		mCtx.handler.sendMessage(msgRet);
	}
	
	private void sendMsg(String type, String msg, Handler handler)
	{
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.msg_type = type;
		ctx_send_msg.msg_json = msg;
		ctx_send_msg.handler = handler;
		// mServer is still null only during the server lookup. Every request made through this
		// method comes after it has been assigned.
		if (mServer != null) {
			ctx_send_msg.host = mServer;
		}
		mAgent.send_msg(ctx_send_msg);
	}
	
}
