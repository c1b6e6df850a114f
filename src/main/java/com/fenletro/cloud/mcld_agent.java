/*
 * Request layer between the app and a cloud device service. Each public method takes a ctx that
 * carries an Android Handler, builds a JSON request string and sends it under a message type
 * through sendMsg; its ack handler turns the reply into a typed ret object and posts it to
 * ctx.handler. Replies are checked by errAdjust, which gives null on success or an adjusted error
 * text. _sendMsg handles a session-type error by signing in again once with stored credentials,
 * recreating the message queue and resending with a fresh nid. Every request embeds a nid from
 * getNidBaseSid, which advances the shared mSeq counter. All Handlers are built with the
 * no-argument constructor, so they bind to the calling thread's Looper and the methods must run on
 * a Looper thread.
 */
package com.fenletro.cloud;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenletro.util.MEncrypt;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mcld_agent {
	/**
	 * Error texts that errAdjust results are compared against; the sid, sess, nid, lid and qid
	 * ones are the five that make _sendMsg sign in again and resend the request once.
	 */
	public static final String err_user_inactive = "accounts.user.inactive";
	public static final String err_device_invalid = "accounts.user.invalid";
	public static final String err_user_offline = "accounts.user.offline";
	public static final String err_pass_invalid = "accounts.pass.invalid";
	public static final String err_nid_invalid = "accounts.nid.invalid";
	public static final String err_sid_invalid = "accounts.sid.invalid";
	public static final String err_user_existed = "accounts.user.existed";
	public static final String err_system = "accounts.system";
	public static final String err_sess_invalid = "ccms.session.invalid";
	public static final String err_lid_invalid = "accounts.lid.invalid";
	public static final String err_exceed_device = "subdev.exceed.device";
	public static final String err_exceed_user = "subdev.exceed.user";
	public static final String err_qid_invalid = "err.mmq.qid.invalid";
	public static final String err_user_unknown = "accounts.user.unknown";
	public static final String err_sdcard_notready = "SdIsNotReady";

	/**
	 * Application context used for the raw resource read in the constructor, every
	 * SharedPrefsUtils read and write, and the Toast shown by box_set.
	 */
	public Application mApp = null;
	/**
	 * Device list cache: devs_refresh empties and refills it on success, and dev_add appends the
	 * device it added.
	 */
	public mcld_devs mDevs = null;
	public MEncrypt mMEncrypt = null;
	/**
	 * Transport that send_msg hands every request to; created once in the constructor and bound to
	 * this agent.
	 */
	public McldCallSendMsg mMcldCallSendMsg = null;
	/**
	 * Key passed to both nid encoders; while it is null, getNidBaseSid returns null instead of
	 * encoding.
	 */
	public String mShareKey = null;
	/**
	 * Value encoded into the nid by getNidBaseLid.
	 */
	public Long mLid = 0l;
	/**
	 * Value encoded into the nid by getNidBaseSid, which every request builder in this class
	 * calls.
	 */
	public Long mSid = 0l;
	/**
	 * Sequence counter shared by both nid encoders; each call pre-increments it, so the first nid
	 * uses 1 and consecutive nids never repeat a value until the int wraps.
	 */
	public int mSeq = 0;
	/**
	 * Transport protocol used by play, pushtalk and playback when ctx.protocol is null; read once
	 * from the proto preference in the constructor, so later changes to that preference are not
	 * seen.
	 */
	private String mDefaultProto;
	/**
	 * Serial number from the latest record() call; recordRunnable reads this field each time it
	 * runs, not the value captured when it was built.
	 */
	private String mSn;
	// relogin attempts per pending request, keyed by the ack handler's hash
	private Map<Integer, Integer> mReloginCounts;
	
	/**
	 * Static, so shared by every agent instance: only one periodic record task exists at a time,
	 * and each record() call removes the pending repeat before replacing both this handler and
	 * recordRunnable.
	 */
	private static Handler handleRecordAck;
	private static Runnable recordRunnable;
	/**
	 * Last object created by pic_get, kept only so cache_clear can clear its picture cache; null
	 * until pic_get has been called.
	 */
	private McldCallGetPic mMcldCallGetPic;

	/**
	 * 构造函数
	 * @param app
	 */
	public mcld_agent(Application app) {
		mApp = app;
		String pdef = null;
		// Reads the whole mipc_pdef raw resource into text in 4096-byte chunks on the calling
		// thread; on an IOException pdef stays null and is still passed to mMEncrypt.init below.
		try {
			InputStream in = mApp.getResources().openRawResource(MResource.getRawIdByName(mApp, "mipc_pdef"));
			StringBuffer out = new StringBuffer();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.append(new String(buf, 0, n));
			}
			in.close();
			pdef = out.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mDefaultProto = (String) SharedPrefsUtils.getParam(mApp, "proto");
		mMEncrypt = new MEncrypt();
		// mMEncrypt is initialised here, before any method can use it for nid or password
		// encoding.
		mMEncrypt.init(pdef);
		mDevs = new mcld_devs();

		mMcldCallSendMsg = new McldCallSendMsg(this);

		mReloginCounts = new HashMap<Integer, Integer>();
	}

	/**
	 * 恢复账号
	 * @param ctx
	 */
	public void account_recovery(mcld_ctx_account_recovery ctx){
		// Creating the McldCallRecovery object is the whole call; it is not kept, so nothing about
		// it can be reached later through this agent.
		new McldCallRecovery(this,ctx);
	}
	
	/**
	 * 创建账号
	 * @param ctx
	 */
	public void account_create(mcld_ctx_account_create ctx) {
		// Same pattern as account_recovery: the registration object is created and not kept.
		new McldCallRegist(this,ctx);
	}
	
	public void account_active(mcld_ctx_account_active ctx) {
		// Same pattern: the activation object receives this agent and the ctx and is not kept.
		new McldCallActiveClient(this,ctx);
	}

	/**
	 * 设置账号密码(忘记原始密码)
	 * @param ctx
	 */
	public void account_passwd_reset(final mcld_ctx_account_passwd_reset ctx) {
		final mcld_ret_account_passwd_reset ret_passwd_reset = new mcld_ret_account_passwd_reset();

		// One Message is obtained up front and sent at most once on whichever path finishes first,
		// since a Message cannot be sent twice.
		final Message retMessage = ctx.handler.obtainMessage();
		retMessage.obj = ret_passwd_reset;
		
		ret_passwd_reset.ctx_id = ctx.getId();
		// Built on the calling thread, so this ack runs on that thread's Looper.
		final Handler handleResetPasswdAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A cancelled ctx gets no reply message at all; the request has already gone out.
				if (ctx.isCancelled){
					return;
				}
				
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_passwd_reset.result = errAdjust(ret_send_msg);
				retMessage.sendToTarget();
			}
		};

		// The DH exchange runs first; the password request is only built and sent from its
		// completion callback.
		McldCallCacsDh cacsDh = new McldCallCacsDh(this);
		cacsDh.setOnDhCompletedListener(new McldCallCacsDh.OnDhCompletedListener() {

			@Override
			public void onDhCompleted(String result) {
				// A non-null result from the exchange is delivered as the reset outcome without
				// contacting the password service; with a cancelled ctx the code falls through and
				// still sends the request, whose ack is then dropped by the check above.
				if(result != null && !ctx.isCancelled){
					ret_passwd_reset.result = result;
					retMessage.sendToTarget();
					return;
				}
				// Both passwords are encrypted and the nid is taken only now, after the exchange
				// has completed; unlike account_passwd_set, the user name is sent as well.
				String msgJson = "{nid:'" + getNidBaseSid() + "',user:'"
						+ ctx.user + "',old_pass:'"
						+ passwd_encrypt(ctx.old_passwd) + "',new_pass:'"
						+ passwd_encrypt(ctx.new_passwd) + "'}";
				sendMsg("cacs_passwd_req", msgJson, handleResetPasswdAck);
			}
		});
		cacsDh.start();
	}

	/**
	 * 设置账号密码（知道原始密码）
	 * @param ctx
	 */
	public void account_passwd_set(final mcld_ctx_account_passwd_set ctx) {
		final mcld_ret_account_passwd_set ret_account_passwd_set = new mcld_ret_account_passwd_set();
		final Message retMessage = ctx.handler.obtainMessage();
		retMessage.obj = ret_account_passwd_set;
		ret_account_passwd_set.ctx_id = ctx.getId();

		// Encrypted before any request is built, so a failed encryption can be reported at once.
		String oldPassMd5Des = passwd_encrypt(ctx.old_passwd);
		String newPassMd5Des = passwd_encrypt(ctx.new_passwd);
		// A null password on either side, or no share_key stored, makes passwd_encrypt return
		// null; the caller then gets ERR_SYSTEM and no request is sent.
		if (oldPassMd5Des == null || newPassMd5Des == null){
			MLog.e("passwd is null");
			ret_account_passwd_set.result = mcld_ret.ERR_SYSTEM;
			retMessage.sendToTarget();
			return;
		}

		Handler handleSetPasswdAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_account_passwd_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_account_passwd_set;
				retMessage.sendToTarget();
			}
		};

		StringBuilder msgJson = new StringBuilder();
		msgJson.append("{nid:'" + this.getNidBaseSid() + "',old_pass:'"
				+ oldPassMd5Des + "',new_pass:'" + newPassMd5Des + "'");
		// Guest accounts add guest:1 inside the same object, e.g.
		// {nid:'n',old_pass:'a',new_pass:'b', guest:1}.
		if (ctx.is_guest == 1)
			msgJson.append(", guest:1");
		msgJson.append("}");
		sendMsg("cacs_passwd_req", msgJson.toString(), handleSetPasswdAck);
	}

	/**
	 * 登陆
	 * @param ctx
	 */
	public void sign_in(mcld_ctx_sign_in ctx) {
		new McldCallSignIn(this,ctx);
	}
	
	/**
	 * 登出
	 * @param ctx
	 */
	public void sign_out(final mcld_ctx_sign_out ctx) {
		final mcld_ret_sign_out ret_sign_out = new mcld_ret_sign_out();
		final Message retMessage = ctx.handler.obtainMessage();
		ret_sign_out.ctx_id = ctx.getId();

		Handler handleSignOutAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// Unlike the other acks, this copies ret_send_msg.result directly instead of
				// calling errAdjust, so errors carried in the reply's result or ret fields leave
				// ret_sign_out.result null.
				ret_sign_out.result = ret_send_msg.result;
				retMessage.obj = ret_sign_out;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{nid:'" + getNidBaseSid() + "'}";

		this.sendMsg("cacs_logout_req", msgJson, handleSignOutAck);
	}

	/**
	 * 刷新设备列表
	 * @param ctx
	 */
	public void devs_refresh(final mcld_ctx_devs_refresh ctx) {
		final mcld_ret_devs_refresh ret_devs_refresh = new mcld_ret_devs_refresh();
		final Message retMessage = ctx.handler.obtainMessage();
		ret_devs_refresh.ctx_id = ctx.getId();

		Handler handleDevRefreshAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// On an error the cached list is left as it was; mDevs is reset only once the
				// reply is known to be a success.
				ret_devs_refresh.result = errAdjust(ret_send_msg);
				if (ret_devs_refresh.result != null) {
					retMessage.obj = ret_devs_refresh;
					retMessage.sendToTarget();
					return;
				}

				mDevs.reset();

				// A successful reply with no body still leaves the list empty, because the reset
				// above has already run.
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;

				if (jsonObject == null) {
					retMessage.obj = ret_devs_refresh;
					retMessage.sendToTarget();
					return;
				}
				int total = jsonObject.optInt("total");
				JSONArray devs = jsonObject.optJSONArray("devs");
				JSONObject optDev;
				// Bounded by both total and the array length, e.g. total 5 with 3 entries reads 3
				// devices, and total 2 with 3 entries reads only 2.
				for (int i = 0; i < total && i < devs.length(); i++) {
					optDev = devs.optJSONObject(i);
					mcld_dev dev = new mcld_dev();
					dev.sn = optDev.optString("sn");
					dev.model = optDev.optString("model");
					dev.name = optDev.optString("nick");
					dev.mfc = optDev.optString("mfc");
					dev.ver = optDev.optString("img_ver");
					dev.status = optDev.optString("stat");
					dev.type = optDev.optString("type");
					dev.pub_ip = optDev.optString("addr");
					// Device parameters arrive as a list of {n, v} pairs, collected into a map so
					// they can be looked up by name; a repeated name keeps its last value.
					if (optDev.has("p")) {
						JSONArray param = optDev.optJSONArray("p");
						Map<String, String> pMap = new HashMap<String, String>();
						for (int j = 0; j < param.length(); ++j) {
							JSONObject kv = param.optJSONObject(j);
							pMap.put(kv.optString("n"), kv.optString("v"));
						}
						// A missing s.maxid or s.minid becomes -1; a present value is parsed as a
						// decimal int.
						dev.msg_id_max = pMap.containsKey("s.maxid") ? Integer
								.parseInt(pMap.get("s.maxid")) : -1;
						dev.msg_id_min = pMap.containsKey("s.minid") ? Integer
								.parseInt(pMap.get("s.minid")) : -1;
						dev.sd_status = pMap.get("s.sdcard");
						dev.wifi_status = pMap.get("s.wifs");
						dev.eth_status = pMap.get("s.eifs");

						dev.exsw_status = pMap.get("s.exsw");

						dev.spv_version = pMap.get("s.spv");

						dev.isUbxCam = pMap.get("s.ubx");
					}
					mDevs.add(dev);
				}
				retMessage.obj = ret_devs_refresh;
				retMessage.sendToTarget();
			}
		};

		// Requests at most 128 devices starting at index 0; no further pages are requested.
		String msgJson = "{sess:{nid:'" + getNidBaseSid()
				+ "'}, start:0, counts:128}";

		sendMsg("ccm_devs_get", msgJson, handleDevRefreshAck);
	}

	/**
	 * 设备直播
	 * @param ctx
	 */
	public void play(mcld_ctx_play ctx) {
		final mcld_ret_play ret_play = new mcld_ret_play();
		final Message retMessage = ctx.handler.obtainMessage();
		ret_play.ctx_id = ctx.getId();

		Handler handlePlayAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// On success the stream URL is read from uri.url in the reply body.
				ret_play.result = errAdjust(ret_send_msg);

				if (ret_play.result == null) {
					JSONObject uri = ((JSONObject) ret_send_msg.obj)
							.optJSONObject("uri");
					ret_play.url = uri.optString("url");
				}
				retMessage.obj = ret_play;
				retMessage.sendToTarget();
			}
		};
		// ctx.protocol overrides mDefaultProto, the value read from the proto preference.
		String s = ctx.protocol == null ? mDefaultProto : ctx.protocol;
		// The token is passed through AgentUtils.getToken first, unlike playback, which sends
		// ctx.token as given.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, setup:{stream:'RTP_Unicast', trans:{proto:'"
				+ s + "'}}, token:'" + AgentUtils.getToken(ctx.token) + "'}";

		sendMsg("ccm_play", msgJson, handlePlayAck);
	}

	/**
	 * 获取拉流地址
	 * @param ctx
	 */
	public void pushtalk(mcld_ctx_pushtalk ctx) {
		final mcld_ret_pushtalk ret_pushtalk = new mcld_ret_pushtalk();
		final Message retMessage = ctx.handler.obtainMessage();

		final Handler handlePushtalkAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// Only the URL is returned; a success with no body reports success with url unset.
				ret_pushtalk.result = errAdjust(ret_send_msg);
				if (ret_pushtalk.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;

					if (jsonObject != null) {
						JSONObject uri = jsonObject.optJSONObject("uri");
						ret_pushtalk.url = uri.optString("url");
					}
				}
				retMessage.obj = ret_pushtalk;
				retMessage.sendToTarget();
			}
		};

		// Same setup block as play, but no token is sent.
		String s = ctx.protocol == null ? mDefaultProto : ctx.protocol;
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn
				+ "'}, setup:{stream:'RTP_Unicast', trans:{proto:'"
				+ s
				+ "'}}}";
		sendMsg("ccm_talk", msgJson, handlePushtalkAck);
	}

	/**
	 * 回放
	 * @param ctx
	 */
	public void playback(mcld_ctx_playback ctx) {
		final mcld_ret_playback ret_playback = new mcld_ret_playback();
		final Message retMessage = ctx.handler.obtainMessage();

		final Handler handlePlaybackAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				if (ret_send_msg == null)
					MLog.e("ret_send_msg == null");
				ret_playback.result = errAdjust(ret_send_msg);
				if (ret_playback.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// Unlike play, the playback URL is read from the top-level url field, not
						// from uri.url.
						ret_playback.url = jsonObject.optString("url");
					}
				}
				retMessage.obj = ret_playback;
				retMessage.sendToTarget();
			}
		};
		String s = ctx.protocol == null ? mDefaultProto : ctx.protocol;
		// ctx.token is inserted as given, without going through AgentUtils.getToken.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, setup:{stream:'RTP_Unicast', trans:{proto:'"
				+ s + "'}}" + ", token:'" + ctx.token + "'}";
		sendMsg("ccm_replay", msgJson, handlePlaybackAck);
	}

	/**
	 * 获取图片
	 * @param ctx
	 * @param folderName 存放图片路径
	 */
	public void pic_get(mcld_ctx_pic_get ctx,String folderName) {
		// Each call replaces the kept McldCallGetPic, so cache_clear only reaches the most recent
		// one.
		mMcldCallGetPic = new McldCallGetPic(this, ctx,folderName);
	}

	/**
	 * 清除 cache_clear
	 * @param ctx
	 */
	public void cache_clear(mcld_ctx_cache_clear ctx) {
		final mcld_ret_cache_clear ret_cache_clear = new mcld_ret_cache_clear();
		final Message retMessage = ctx.handler.obtainMessage();

		// Runs synchronously with no request: the stored preferences and the picture cache are
		// cleared, and the reply is posted straight to ctx.handler with result left at its
		// default.
		SharedPrefsUtils.clear(mApp);
		if (mMcldCallGetPic != null) {
			mMcldCallGetPic.clearPicCache();
		}
		retMessage.obj = ret_cache_clear;
		retMessage.sendToTarget();
	}

	/**
	 * ptz控制
	 * @param ctx
	 */
	public void ptz_ctrl(mcld_ctx_ptz_ctrl ctx) {
		final mcld_ret_ptz_ctrl ret_ptz_ctrl = new mcld_ret_ptz_ctrl();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handlePtzCtrlAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// No cancellation check here, so the reply is delivered even after req_cancel.
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_ptz_ctrl.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_ptz_ctrl;
				retMessage.sendToTarget();
			}
		};

		// ctx.x and ctx.y go into trans.pan_tilt as given; the speed block is fixed at x:48, y:16.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, trans:{pan_tilt:{x:" + ctx.x + ", y:" + ctx.y
				+ "}}, speed:{pan_tilt:{x:48, y:16}}}";

		sendMsg("ccm_ptz_ctl", msgJson, handlePtzCtrlAck);
	}

	/**
	 * 添加设备
	 * @param ctx
	 */
	public void dev_add(mcld_ctx_dev_add ctx) {
		final mcld_ret_dev_add ret_dev_add = new mcld_ret_dev_add();
		final Message retMessage = ctx.handler.obtainMessage();
		retMessage.obj = ret_dev_add;
		Handler handleAddDevAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_dev_add.result = errAdjust(ret_send_msg);

				// The new device is built from info in the reply and appended to mDevs only when
				// the reply has a body.
				if (ret_dev_add.result == null) {
					mcld_dev dev = new mcld_dev();
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;

					if (jsonObject != null) {
						JSONObject info = jsonObject.optJSONObject("info");
						dev.sn = info.optString("sn");
						dev.model = info.optString("model");
						dev.name = info.optString("nick");
						dev.mfc = info.optString("mfc");
						dev.ver = info.optString("img_ver");
						dev.status = info.optString("stat");
						dev.type = info.optString("type");
						// Here addr is stored in dev.ip, whereas devs_refresh stores the same key
						// in dev.pub_ip.
						dev.ip = info.optString("addr");
						if (info.has("p")) {
							JSONArray param = info.optJSONArray("p");

							Map<String, String> pMap = new HashMap<String, String>();
							for (int i = 0; i < param.length(); ++i) {
								JSONObject kv = param.optJSONObject(i);
								pMap.put(kv.optString("n"), kv.optString("v"));
							}
							dev.sd_status = pMap.get("s.sdcard");

							dev.msg_id_max = pMap.containsKey("s.maxid") ? Integer
									.parseInt(pMap.get("s.maxid")) : -1;
							dev.msg_id_min = pMap.containsKey("s.minid") ? Integer
									.parseInt(pMap.get("s.minid")) : -1;

							dev.wifi_status = pMap.get("s.wifs");
							dev.eth_status = pMap.get("s.eifs");
							// s.wifq is parsed only when present, so wifi_quality otherwise keeps
							// its default; devs_refresh does not read this key.
							if(pMap.get("s.wifq")!=null){
								dev.wifi_quality = Integer.parseInt(pMap.get("s.wifq"));
							}
						}

						mDevs.add(dev);
					}
				}
				retMessage.obj = ret_dev_add;
				retMessage.sendToTarget();
			}
		};

		// The device password is encrypted by passwd_encrypt with the stored share_key before it
		// is embedded.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'}, " + "sn:'"
				+ ctx.sn + "', pwd:'" + passwd_encrypt(ctx.passwd) + "'}";
		sendMsg("ccm_dev_add", msgJson, handleAddDevAck);
	}

	/**
	 * 删除设备
	 * @param ctx
	 */
	public void dev_del(final mcld_ctx_dev_del ctx) {
		final mcld_ret_dev_del ret_dev_del = new mcld_ret_dev_del();
		final Message retMessage = ctx.handler.obtainMessage();
		final String sn = ctx.sn;

		Handler handleDelDevAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// The reply body is not read; only the adjusted result reaches the caller, and
				// mDevs is not changed.
				ret_dev_del.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_dev_del;
				retMessage.sendToTarget();
			}
		};
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'}, sn:'" + sn
				+ "'}";
		sendMsg("ccm_dev_del", msgJson, handleDelDevAck);
	}

	/**
	 * 获取报警消息
	 * @param ctx
	 */
	public void msgs_get(mcld_ctx_msgs_get ctx) {
		final mcld_ret_msgs_get ret_msgs_get = new mcld_ret_msgs_get();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleMsgsGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_msgs_get.result = errAdjust(ret_send_msg);
				if (ret_msgs_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					// A success with no body is reported with every field at its default.
					if (jsonObject == null) {
						retMessage.obj = ret_msgs_get;
						retMessage.sendToTarget();
						return;
					}
					ret_msgs_get.max_id = jsonObject.optInt("max_id");
					ret_msgs_get.min_id = jsonObject.optInt("min_id");
					ret_msgs_get.total = jsonObject.optInt("total");
					ret_msgs_get.bound = jsonObject.optInt("bound");
					// msgs is filled only when total is positive and a messages array exists;
					// otherwise it stays at its default, so callers must allow for an unset array
					// on success.
					if (ret_msgs_get.total > 0) {
						JSONArray msgsArray = jsonObject
								.optJSONArray("messages");
						if (msgsArray != null) {
							ret_msgs_get.msgs = new mcld_msg[msgsArray.length()];
							for (int i = 0; i < msgsArray.length(); i++) {
								mcld_msg msgItem = new mcld_msg();
								JSONObject msgObject = msgsArray
										.optJSONObject(i);
								msgItem.code = msgObject.optString("code");
								msgItem.msg_id = msgObject.optInt("msg_id");
								msgItem.date = msgObject.optInt("date");
								msgItem.type = msgObject.optString("type");
								msgItem.sn = msgObject.optString("sn");
								msgItem.user = msgObject.optString("user");

								// Extra per-message fields arrive as {n, v} pairs and are exposed
								// as a map; messages without p leave fields unset.
								if (msgObject.has("p")) {
									JSONArray param = msgObject
											.optJSONArray("p");
									HashMap<String, String> pMap = new HashMap<String, String>();
									for (int j = 0; j < param.length(); j++) {
										JSONObject nv = param.optJSONObject(j);
										pMap.put(nv.optString("n"),
												nv.optString("v"));
									}
									msgItem.fields = pMap;
								}
								ret_msgs_get.msgs[i] = msgItem;
							}
						}
					}
				}
				retMessage.obj = ret_msgs_get;
				retMessage.sendToTarget();
			}
		};
		StringBuilder msgJson = new StringBuilder();
		// flag is always 0; start and counts come from ctx, e.g. start 0 and counts 20 give
		// ...flag:0, start:0, counts:20, and filter is appended only when non-null.
		msgJson.append("{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, flag:0, start:"
				+ ctx.start + ", counts:" + ctx.counts);
		if (ctx.filter != null){
			msgJson.append(", filter:'" + ctx.filter + "'");
		}
		msgJson.append("}");
		sendMsg("ccm_msg_get", msgJson.toString(), handleMsgsGetAck);
	}

	/**
	 * 定时录制
	 * @param ctx
	 */
	public void record(final mcld_ctx_record ctx){
		final mcld_ret_record ret_record = new mcld_ret_record();
		final Message retMessage = ctx.handler.obtainMessage();
		final StringBuilder schJson = new StringBuilder();
		// Stored in the field because recordRunnable reads mSn when it runs, not when it is
		// created.
		mSn = ctx.sn;
		// Stops any pending repeat from an earlier record() call before the static handler and
		// runnable are replaced.
		if (handleRecordAck != null) handleRecordAck.removeCallbacks(recordRunnable);
		handleRecordAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A new Message is taken for every ack because this handler answers each periodic
				// send, and one Message can be sent only once.
				Message retMsg = ctx.handler.obtainMessage();
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_record.result = errAdjust(ret_send_msg);
				// An error stops the repetition; the caller still receives this error reply.
				if(ret_record.result != null){
					handleRecordAck.removeCallbacks(recordRunnable);
				}
				retMsg.obj = ret_record;
				retMsg.sendToTarget();
				
			}
		};
		
			// Sends the saved schedule with keep:60000 through sendMsg, taking a new nid each
			// time, then reposts itself on handleRecordAck after 45 s, a shorter interval than the
			// 60000 sent as keep.
			recordRunnable = new Runnable(){
				public void run(){
					sendMsg("ccm_record_task_set", "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
							+ mSn + "'}, " + "task:{sch:"+ schJson.toString() + ",keep:60000}}", handleRecordAck);
					MLog.e("sn:"+mSn);
					handleRecordAck.postDelayed(recordRunnable, 45*1000);
				}
			};
		
		// Reads the current schedule first so the periodic sends repeat it unchanged; only keep
		// differs from what the device already has.
		Handler handleRecordGetAck = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(ctx.isCancelled){
					return;
				}
				mcld_ret_record_get ret_record_get = (mcld_ret_record_get)msg.obj;
				if(ret_record_get.result == null){
					// schJson is built once per record() call, e.g. enable 1, full_time 0 and one
					// window give
					// {enable:'1',full_time:'0',times:[{wday:'1',start:'0',end:'3600'}]} once the
					// trailing comma is dropped.
					schJson.append("{enable:'" +ret_record_get.enable+"',full_time:'"+ret_record_get.full_time+"'");
					if(ret_record_get.times != null && ret_record_get.times.length > 0){
						schJson.append(",times:[");
						for(int i=0; i<ret_record_get.times.length; i++){
							mcld_cls_wtime cls_wtime = ret_record_get.times[i]; 
							schJson.append("{wday:'"+cls_wtime.wday+"',start:'"+cls_wtime.start_time+"',end:'"+cls_wtime.end_time+"'},");
						}
						schJson.deleteCharAt(schJson.length()-1);
						schJson.append("]");
					}
					schJson.append("}");

					// keep_time "stop" cancels the repetition and sends one final task with
					// keep:-1; any other value starts the periodic sends at once.
					if(ctx.keep_time.equals("stop")){
						handleRecordAck.removeCallbacks(recordRunnable);
						sendMsg("ccm_record_task_set", "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
								+ ctx.sn + "'}, " + "task:{sch:"+ schJson.toString() + ",keep:-1}}", handleRecordAck);
					}else{
						handleRecordAck.post(recordRunnable);
					}
					
					
				}else{
					// If reading the schedule fails, that error becomes the caller's reply and no
					// task is sent.
					ret_record.result = ret_record_get.result;
					retMessage.obj = ret_record;
					retMessage.sendToTarget();
				}
			}
		};
		
		// record_get delivers an mcld_ret_record_get to handleRecordGetAck, which is why that
		// handler casts to the record_get result rather than to mcld_ret_send_msg.
		mcld_ctx_record_get ctx_record_get = new mcld_ctx_record_get();
		ctx_record_get.sn = ctx.sn;
		ctx_record_get.handler = handleRecordGetAck;
		record_get(ctx_record_get);
		
	}
	
 
	/**
	 * 监听报警消息
	 * @param ctx
	 */
	public void msg_watch(final mcld_ctx_msg_watch ctx) {
		final mcld_ret_msg_watch ret_msg_watch = new mcld_ret_msg_watch();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleMsgWatchAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// No cancellation check here, so a reply always reaches ctx.handler.
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_msg_watch.result = errAdjust(ret_send_msg);
				if (ret_msg_watch.result == null) {
					mcld_msg msgItem = null;
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					// Items arrive under items; ret_msg_watch.sn is taken from the last item, e.g.
					// items for A then B give sn B.
					if (jsonObject != null && jsonObject.has("items")) {
						JSONArray msgsArray = jsonObject.optJSONArray("items");
						ret_msg_watch.msgs = new mcld_msg[msgsArray.length()];
						for (int i = 0; i < msgsArray.length(); i++) {
							msgItem = new mcld_msg();
							JSONObject msgObject = msgsArray.optJSONObject(i);
							msgItem.code  = msgObject.optString("code");
							msgItem.msg_id = msgObject.optInt("msg_id");
							msgItem.date = msgObject.optInt("date");
							msgItem.type = msgObject.optString("type");
							msgItem.sn = msgObject.optString("sn");
							msgItem.user = msgObject.optString("user");
							if (msgObject.has("p")) {
								JSONArray param = msgObject.optJSONArray("p");
								HashMap<String, String> pMap = new HashMap<String, String>();
								
								for (int j = 0; j < param.length(); j++) {
									JSONObject nv = param.optJSONObject(j);
									pMap.put(nv.optString("n"), nv.optString("v"));
								}
								msgItem.fields = pMap;
							}
							ret_msg_watch.msgs[i] = msgItem;
						}
						if (msgItem != null) ret_msg_watch.sn = msgItem.sn;
					}
				}
				retMessage.obj = ret_msg_watch;
				retMessage.sendToTarget();
			}
		};

		// Picks from the queue whose qid mmq_create stored in the qid preference; timeout:300000
		// goes to the server, and _sendMsg sets both transport timeouts to 0 for mmq_pick and does
		// not sign in again on its session errors.
		String mQid = (String)SharedPrefsUtils.getParam(mApp, "qid");
		String msgJson = "{qid:'" + mQid + "', timeout:300000}";
		sendMsg("mmq_pick", msgJson, handleMsgWatchAck);
	}
	
 
	/**
	 * 停止监听报警消息（TODO）
	 * @param ctx
	 */
	public void msg_dewatch(mcld_ctx_msg_dewatch ctx) {
	}

	/**
	 * 获取摄像头参数
	 * @param ctx
	 */
	public void cam_get(final mcld_ctx_cam_get ctx) {
		final mcld_ret_cam_get ret_cam_get = new mcld_ret_cam_get();
		final Message retMessage = ctx.handler.obtainMessage();

		// Second step, run only after the image settings were read; its errAdjust result replaces
		// the first one in ret_cam_get.
		Handler handleMiscGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_cam_get.result = errAdjust(ret_send_msg);
				if (ret_cam_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// flip and power_freq both come from the info object of the misc reply.
						ret_cam_get.flip = jsonObject.optJSONObject("info")
								.optInt("flip");
						ret_cam_get.flicker_freq = jsonObject.optJSONObject(
								"info").optInt("power_freq");
					}

				}// end if success
				retMessage.obj = ret_cam_get;
				retMessage.sendToTarget();
			}
		};
		// First step: image settings come from conf (mode is exposed as day_night); on success
		// ccm_misc_get is sent, and only its handler sends the reply.
		Handler handleImgGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_cam_get.result = errAdjust(ret_send_msg);
				if (ret_cam_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						JSONObject confObj = jsonObject.optJSONObject("conf");
						ret_cam_get.brightness = confObj.optInt("brightness");
						ret_cam_get.contrast = confObj.optInt("contrast");
						ret_cam_get.sharpness = confObj.optInt("sharpness");
						ret_cam_get.day_night = confObj.optString("mode");
						ret_cam_get.color_saturation = confObj
								.optInt("color_saturation");
					}

					String msgJson = "{sess:{nid:'" + getNidBaseSid() + "',"
							+ "sn:'" + ctx.sn + "'}}";
					sendMsg("ccm_misc_get", msgJson, handleMiscGetAck);
				} else {
					retMessage.obj = ret_cam_get;
					retMessage.sendToTarget();
				}
			}
		};

		// token vs0 is the same token cam_set writes to.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'},token:'vs0'}";

		sendMsg("ccm_img_get", msgJson, handleImgGetAck);
	}

	/**
	 * 配置摄像头
	 * @param ctx
	 */
	public void cam_set(final mcld_ctx_cam_set ctx) {
		final mcld_ret_cam_set ret_cam_set = new mcld_ret_cam_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleMiscSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_cam_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_cam_set;
				retMessage.sendToTarget();
			}
		};

		// Image settings are written first; flip and flicker_freq go out in a second request only
		// after that succeeds, so a failure leaves the misc settings unsent.
		Handler handleImgSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_cam_set.result = errAdjust(ret_send_msg);
				if (ret_cam_set.result == null) {
					String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', "
							+ "sn:'" + ctx.sn + "'}, info:{flip:" + ctx.flip
							+ ", power_freq:" + ctx.flicker_freq + "}}";
					sendMsg("ccm_misc_set", msgJson, handleMiscSetAck);
				} else {
					retMessage.obj = ret_cam_set;
					retMessage.sendToTarget();
				}
			}
		};

		// Every image value is sent as a quoted string, e.g. brightness 50 becomes
		// brightness:'50'.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'},token:'vs0'," + "conf:{mode:'" + ctx.day_night
				+ "'," + "brightness:'" + ctx.brightness + "',"
				+ "color_saturation:'" + ctx.color_saturation + "',"
				+ "contrast:'" + ctx.contrast + "'," + "sharpness:'"
				+ ctx.sharpness + "'}}";

		sendMsg("ccm_img_set", msgJson, handleImgSetAck);
	}

	/**
	 * 获取ubx信息
	 * @param ctx
	 */
	public void ubx_get(final mcld_ctx_ubx_get ctx) {
		final mcld_ret_ubx_get ret_ubx_get = new mcld_ret_ubx_get();
		final Message retMessage = ctx.handler.obtainMessage();
		
		Handler handleUbxGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// The reply body is not parsed; only the adjusted result is reported.
				ret_ubx_get.result = errAdjust(ret_send_msg);

				retMessage.obj = ret_ubx_get;
				retMessage.sendToTarget();
			}
		};

		// The doubled backslashes put a \r\n escape into the JSON text, so the decoded cmd string
		// ends with a carriage return and line feed.
		String ubxJson = "{sess:{nid:'" + getNidBaseSid() + "',sn:'" + ctx.sn + "'}"
				+ ",cmd:'cmd=ctrl,code=query,filter=stat\\r\\n'}";

		this.sendMsg("ccm_uart_set", ubxJson, handleUbxGetAck);
	}
	
	/**
	 * 设置ubx风扇
	 * @param ctx
	 */
	public void ubx_fan_set(final mcld_ctx_ubx_set ctx) {
		final mcld_ret_ubx_set ret_ubx_set = new mcld_ret_ubx_set();
		final Message retMessage = ctx.handler.obtainMessage();
		
		Handler handleUbxFanSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_ubx_set.result = errAdjust(ret_send_msg);

				retMessage.obj = ret_ubx_set;
				retMessage.sendToTarget();
			}
		};

		// wind_speed goes into the same line format as ubx_get, e.g. 3 gives
		// cmd=ctrl,code=fan,value=3 followed by the \r\n escape.
		String ubxJson= "{sess:{nid:'" + getNidBaseSid() + "',sn:'" + ctx.sn + "'}"+
		  ",cmd:'cmd=ctrl,code=fan,value=" + ctx.wind_speed+"\\r\\n'}";

		this.sendMsg("ccm_uart_set", ubxJson, handleUbxFanSetAck);
	}
	
	/**
	 * 设置ubx模式
	 * @param ctx
	 */
	public void ubx_purify_mode_set(final mcld_ctx_ubx_set ctx) {
		final mcld_ret_ubx_set ret_ubx_set = new mcld_ret_ubx_set();
		final Message retMessage = ctx.handler.obtainMessage();
		
		Handler handleUbxModeSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_ubx_set.result = errAdjust(ret_send_msg);
				
				retMessage.obj = ret_ubx_set;
				retMessage.sendToTarget();
			}
		};

		// Same line format, with code=purify_mode and ctx.mode as the value.
		String ubxJson= "{sess:{nid:'" + getNidBaseSid() + "',sn:'" + ctx.sn + "'}"+
		  ",cmd:'cmd=ctrl,code=purify_mode,value=" + ctx.mode+"\\r\\n'}";

		this.sendMsg("ccm_uart_set", ubxJson,handleUbxModeSetAck);
	}

	/**
	 * ubx设备云台z轴控制
	 * @param ctx
	 */
	public void ptz_ubx_ctrl(mcld_ctx_ptz_ubx_ctrl ctx) {
		final mcld_ret_ptz_ubx_ctrl ret_ptz_ctrl = new mcld_ret_ptz_ubx_ctrl();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleUbxZMotorSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// No cancellation check here, as in ptz_ctrl.
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_ptz_ctrl.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_ptz_ctrl;
				retMessage.sendToTarget();
			}
		};

		// Pan and tilt are fixed at 0 and only z comes from ctx; the speed block is the same fixed
		// one as in ptz_ctrl.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, trans:{pan_tilt:{x:0, y:0,z:" + ctx.z
				+ "}}, speed:{pan_tilt:{x:48, y:16}}}";

		sendMsg("ccm_ptz_ctl", msgJson, handleUbxZMotorSetAck);
	}
	
	/**
	 * 获取设备是否支持智能wifi配置
	 * @param ctx_wifi_get
	 */
	public void smart_wifi_get(final mcld_ctx_wifi_get ctx_wifi_get) {
		final mcld_ret_wifi_get ret_wifi_get = new mcld_ret_wifi_get();
		final Message retMessage = ctx_wifi_get.handler.obtainMessage();

		Handler handleSmartWifiCfgGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx_wifi_get.isCancelled) {
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_wifi_get.result = errAdjust(ret_send_msg);
				if (ret_wifi_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					// smart_wifi becomes "1" only when the cap text equals "{wfc:1}" ignoring
					// case, "0" for any other cap, and stays unset when the reply has no cap key.
					if (jsonObject.has("cap")) {
						if (jsonObject.optString("cap").equalsIgnoreCase(
								"{wfc:1}")) {
							ret_wifi_get.smart_wifi = "1";
						} else {
							ret_wifi_get.smart_wifi = "0";
						}
						MLog.e("ret_wifi_get.smart_wifi=" + ret_wifi_get.smart_wifi);
					}
				}
				retMessage.obj = ret_wifi_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx_wifi_get.sn + "'}}";

		sendMsg("ccm_cap_get", msgJson, handleSmartWifiCfgGetAck);

	}
	
	/**
	 * 控制喷雾（TODO）
	 * @param spray_ctx
	 */
	public void spray_ctl(mcld_ctx spray_ctx) {
		Handler handlerSprayCtxAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ spray_ctx.sn + "'}}";

		sendMsg("ccm_cap_get", msgJson, handlerSprayCtxAck);
	}

	/**
	 * 获取设备详细信息
	 * @param ctx
	 */
	public void dev_info_get(final mcld_ctx_dev_info_get ctx) {
		final mcld_ret_dev_info_get ret_dev_info_get = new mcld_ret_dev_info_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleDevInfoGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_dev_info_get.result = errAdjust(ret_send_msg);

				if (ret_dev_info_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					// sn, img_ver and nick are read from the top level of the reply; the rest
					// comes from the p pairs below.
					ret_dev_info_get.sn = jsonObject.optString("sn");
					ret_dev_info_get.ver = jsonObject.optString("img_ver");
					ret_dev_info_get.name = jsonObject.optString("nick");
					if (jsonObject.has("p")) {
						JSONArray param = jsonObject.optJSONArray("p");

						Map<String, String> pMap = new HashMap<String, String>();
						for (int i = 0; i < param.length(); ++i) {
							JSONObject pObject = param.optJSONObject(i);
							pMap.put(pObject.optString("n"),
									pObject.optString("v"));
						}
						// mfc and logo use the s. prefixed names, while model is read from the
						// pair named plain model.
						ret_dev_info_get.mfc = pMap.get("s.mfc");
						ret_dev_info_get.model = pMap.get("model");
						ret_dev_info_get.logo = pMap.get("s.logo");
					}

				}
				retMessage.obj = ret_dev_info_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}}";

		sendMsg("ccm_dev_info_get", msgJson, handleDevInfoGetAck);

	}

	/**
	 * 设置设备名称
	 * @param ctx
	 */
	public void name_set(final mcld_ctx_name_set ctx) {
		final mcld_ret_name_set ret_name_set = new mcld_ret_name_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleNameSet = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_name_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_name_set;
				retMessage.sendToTarget();
			}
		};

		// The nickname goes through JSONObject.quote, which adds double quotes and escapes quotes,
		// backslashes and control characters, so any name stays a single JSON string.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}, " + "nick:" + JSONObject.quote(ctx.name) + "}";

		sendMsg("ccm_nick_set", msgJson, handleNameSet);
	}

	/**
	 * 设置设备密码
	 * @param ctx
	 */
	public void dev_passwd_set(final mcld_ctx_passwd_set ctx) {
		final mcld_ret_passwd_set ret_passwd_set = new mcld_ret_passwd_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handlePasswdSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_passwd_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_passwd_set;
				retMessage.sendToTarget();
			}
		};

		String msgJson;
		// Both passwords are encrypted with passwd_encrypt; guest changes add guest:1 inside the
		// user object, e.g. user:{old_pwd: 'a',pwd:'b', guest:1}.
		if (ctx.is_guest == 1)
			msgJson = "{sess:{nid:'" + getNidBaseSid() + "',"
					+ "sn:'" + ctx.sn + "'}, " + "user:{old_pwd: '"
					+ passwd_encrypt(ctx.old_passwd) + "'," + "pwd:'"
					+ passwd_encrypt(ctx.new_passwd) + "', guest:1}}";
		else
			msgJson = "{sess:{nid:'" + getNidBaseSid() + "',"
					+ "sn:'" + ctx.sn + "'}, " + "user:{old_pwd: '"
					+ passwd_encrypt(ctx.old_passwd) + "'," + "pwd:'"
					+ passwd_encrypt(ctx.new_passwd) + "'}}";

		sendMsg("ccm_pwd_set", msgJson, handlePasswdSetAck);
	}

	/**
	 * 获取报警触发信息
	 * @param ctx
	 */
	public void alarm_trigger_get(final mcld_ctx_alarm_trigger_get ctx) {
		final mcld_ret_alarm_trigger_get ret_alarm_trigger_get = new mcld_ret_alarm_trigger_get();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleAlarmTriggerGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_alarm_trigger_get.result = errAdjust(ret_send_msg);
				if (ret_alarm_trigger_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// conf holds io_in_mode, io_out_mode, motion_level and motion_level_night;
						// alarm_trigger_set writes the same four keys back.
						JSONObject confObj = jsonObject.optJSONObject("conf");
						ret_alarm_trigger_get.io_input = confObj
								.optString("io_in_mode");
						ret_alarm_trigger_get.io_output = confObj
								.optString("io_out_mode");
						ret_alarm_trigger_get.sensitivity = confObj
								.optInt("motion_level");
						ret_alarm_trigger_get.night_sensitivity = confObj
								.optInt("motion_level_night");
					}
				}
				retMessage.obj = ret_alarm_trigger_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "',sn:'" + ctx.sn
				+ "'}}";

		sendMsg("ccm_alert_dev_get", msgJson, handleAlarmTriggerGetAck);
	}

	/**
	 * 设置报警触发信息
	 * @param ctx
	 */
	public void alarm_trigger_set(final mcld_ctx_alarm_trigger_set ctx) {
		final mcld_ret_alarm_trigger_set ret_alarm_trigger_set = new mcld_ret_alarm_trigger_set();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleAlarmTriggerSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_alarm_trigger_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_alarm_trigger_set;
				retMessage.sendToTarget();
			}
		};

		// The two I/O modes are sent as quoted strings and the two motion levels as bare numbers.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, conf:{io_in_mode:'" + ctx.io_input
				+ "'," + " io_out_mode:'" + ctx.io_output
				+ "', motion_level:" + ctx.sensitivity
				+ ", motion_level_night:" + ctx.night_sensitivity + "}}";

		sendMsg("ccm_alert_dev_set", msgJson, handleAlarmTriggerSetAck);
	}

	/**
	 * 获取屏幕OSD
	 * @param ctx
	 */
	public void osd_get(final mcld_ctx_osd_get ctx) {
		final mcld_ret_osd_get ret_osd_get = new mcld_ret_osd_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleOsdGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_osd_get.result = errAdjust(ret_send_msg);
				if (ret_osd_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// The date, 12-hour and time switches sit in a date object nested inside
						// osd; osd_set writes the same layout.
						JSONObject osdObj = jsonObject.optJSONObject("osd");
						ret_osd_get.text = osdObj.optString("text");
						ret_osd_get.text_enable = osdObj.optInt("text_enable");
						ret_osd_get.week_enable = osdObj.optInt("week");
						JSONObject dateObj = osdObj.optJSONObject("date");
						ret_osd_get.date_enable = dateObj
								.optInt("date_enable");
						ret_osd_get.date_format = dateObj.optString("format");
						ret_osd_get.time_12h = dateObj.optInt("enable_12h");
						ret_osd_get.time_enable = dateObj
								.optInt("time_enable");
					}
				}
				retMessage.obj = ret_osd_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}}";

		sendMsg("ccm_osd_get", msgJson, handleOsdGetAck);
	}

	/**
	 * 设置屏幕OSD
	 * @param ctx
	 */
	public void osd_set(final mcld_ctx_osd_set ctx) {
		final mcld_ret_osd_set ret_osd_set = new mcld_ret_osd_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleOsdSet = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_osd_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_osd_set;
				retMessage.sendToTarget();
			}
		};

		// Every value, including the enable flags, is sent as a quoted string, and ctx.text is
		// placed between single quotes as given.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}," + "osd:{text:'" + ctx.text + "', text_enable:'"
				+ ctx.text_enable + "', week:'" + ctx.week_enable
				+ "',date:{format:'" + ctx.date_format + "', date_enable:'"
				+ ctx.date_enable + "',time_enable:'"
				+ ctx.time_enable + "', enable_12h:'" + ctx.time_12h
				+ "'}}}";

		sendMsg("ccm_osd_set", msgJson, handleOsdSet);

	}

	/**
	 * 获取sd卡信息
	 * @param ctx
	 */
	public void sd_get(final mcld_ctx_sd_get ctx) {
		final mcld_ret_sd_get ret_sd_get = new mcld_ret_sd_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleSdGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_sd_get.result = errAdjust(ret_send_msg);
				if (ret_sd_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// Each disk overwrites the same fields, so with several disks the values
						// of the last one are returned; enable is set only for disks that carry
						// conf.
						JSONArray diskArray = jsonObject.optJSONArray("disks");
						for (int i = 0; i < diskArray.length(); i++) {
							JSONObject diskObject = diskArray.optJSONObject(i);
							ret_sd_get.availableSize = diskObject
									.optInt("available_size");
							ret_sd_get.capacity = diskObject.optInt("size");
							ret_sd_get.usage = diskObject.optInt("used_size");
							ret_sd_get.status = diskObject.optString("stat") ;
							if (diskObject.has("conf")) {
								ret_sd_get.enable = diskObject.optJSONObject(
										"conf").optInt("enable");
							}
						}
					}
				}
				retMessage.obj = ret_sd_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}}";

		sendMsg("ccm_disk_get", msgJson, handleSdGetAck);
	}

	/**
	 * 设置sd卡信息
	 * @param ctx
	 */
	public void sd_set(final mcld_ctx_sd_set ctx) {
		final mcld_ret_sd_set ret_sd_set = new mcld_ret_sd_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleSdSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_sd_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_sd_set;
				retMessage.sendToTarget();
			}
		};

		// never used: builds a full disk config request but does not send it
		Handler handleSdGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_sd_set.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_sd_set.result == null && jsonObject != null) {
					JSONObject confObj = jsonObject.optJSONArray("disks")
							.optJSONObject(0).optJSONObject("conf");
					String jsonConf = "{enable:'" + ctx.enable + "', "
							+ "low_space:'" + confObj.optInt("low_space")
							+ "'," + "msg_queue_length:'"
							+ confObj.optInt("msg_queue_length") + "',"
							+ "low_space_ratio:'"
							+ confObj.optInt("low_space_ratio") + "',"
							+ "middle_space_ratio:'"
							+ confObj.optDouble("middle_space_ratio") + "',"
							+ "clear_space:'" + confObj.optInt("space") + "'}";
					String msgJson = "{sess:{nid:'" + getNidBaseSid() + "',"
							+ "sn:'" + ctx.sn + "'}, "
							+ "token:'sd', conf:" + jsonConf;
					if (ctx.ctrl_type != null) {
						msgJson += ",type:+'" + ctx.ctrl_type + "'";
					}
					msgJson += "}";
				} else {
					retMessage.obj = ret_sd_set;
					retMessage.sendToTarget();
				}
			}
		};

		// Only the enable flag and ctrl_type are sent, through ccm_disk_ctl under token sd.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}, token:'sd', type:'" + ctx.ctrl_type
				+ "', conf:{enable:'" + ctx.enable + "'}}";
		sendMsg("ccm_disk_ctl", msgJson, handleSdSetAck);
	}

	/**
	 * 获取系统时间
	 * @param ctx
	 */
	public void time_get(final mcld_ctx_time_get ctx) {
		final mcld_ret_time_get ret_time_get = new mcld_ret_time_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleTimeGetAck = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_time_get.result = errAdjust(ret_send_msg);
				if (ret_time_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// utc_date in the reply splits into time (hour, min, sec) and date (day,
						// mon, year).
						JSONObject utc_date = jsonObject
								.optJSONObject("utc_date");
						JSONObject time = utc_date.optJSONObject("time");
						ret_time_get.hour = time.optInt("hour");
						ret_time_get.min = time.optInt("min");
						ret_time_get.sec = time.optInt("sec");
						JSONObject date = utc_date.optJSONObject("date");
						ret_time_get.day = date.optInt("day");
						ret_time_get.mon = date.optInt("mon");
						ret_time_get.year = date.optInt("year");
					}
				}
				retMessage.obj = ret_time_get;
				retMessage.sendToTarget();
			}
		};

		// First step: NTP settings, with the address taken from the ip of the first manual entry;
		// on success ccm_date_get follows, and its handler sends the single reply.
		Handler handleNtpGetAck = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_time_get.result = errAdjust(ret_send_msg);
				if (ret_time_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						JSONObject info = jsonObject.optJSONObject("info");
						ret_time_get.auto_sync = info
								.optInt("auto_sync_enable");
						ret_time_get.timezone = info.optString("timezone");
						ret_time_get.ntp_addr = info.optJSONArray("manual")
								.optJSONObject(0).optString("ip");
						String msgJson = "{sess:{nid:'" + getNidBaseSid()
								+ "'," + "sn:'" + ctx.sn
								+ "'}}";
						sendMsg("ccm_date_get", msgJson, handleTimeGetAck);
					} else {
						retMessage.obj = ret_time_get;
						retMessage.sendToTarget();
					}
				} else {
					retMessage.obj = ret_time_get;
					retMessage.sendToTarget();
				}
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}}";

		sendMsg("ccm_ntp_get", msgJson, handleNtpGetAck);

	}

	/**
	 * 设置系统时间
	 * @param ctx
	 */
	public void time_set(final mcld_ctx_time_set ctx) {
		final mcld_ret_time_set ret_time_set = new mcld_ret_time_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleNtpSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_time_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_time_set;
				retMessage.sendToTarget();

			}
		};

		// The date is written first; the NTP settings go out only after that write succeeds.
		Handler handleTimeSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_time_set.result = errAdjust(ret_send_msg);

				if (ret_time_set.result == null) {
					String msgJson = "{sess:{nid:'" + getNidBaseSid() + "',"
							+ "sn:'" + ctx.sn
							+ "'},auto_sync:'" + ctx.auto_sync
							+ "',manual:{ip:'" + ctx.ntp_addr + "'}}";
					sendMsg("ccm_ntp_set", msgJson, handleNtpSetAck);
				} else {
					retMessage.obj = ret_time_set;
					retMessage.sendToTarget();
				}
			}
		};

		// Every date and time part is sent as a quoted string, e.g. hour 9 becomes hour:'9'.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'},type:'" + ctx.type + "',timezone:'"
				+ ctx.timezone + "',utc_date:{time:{hour:'" + ctx.hour
				+ "',min:'" + ctx.min + "'," + "sec:'" + ctx.sec
				+ "'},date:{day:'" + ctx.day + "'," + "mon:'" + ctx.mon
				+ "',year:'" + ctx.year + "'}}}";
		sendMsg("ccm_date_set", msgJson, handleTimeSetAck);
	}

	/**
	 * 获取报警动作信息（录像开关等）
	 * @param ctx
	 */
	public void alarm_action_get(final mcld_ctx_alarm_action_get ctx) {
		final mcld_ret_alarm_action_get ret_alarm_action_get = new mcld_ret_alarm_action_get();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleAlarmActionGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_alarm_action_get.result = errAdjust(ret_send_msg);
				if (ret_alarm_action_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						ret_alarm_action_get.enable = jsonObject
								.optInt("enable");

						// The schedule under sch fills enable_plan_alert, full_time and times;
						// without sch those stay at their defaults.
						JSONObject schJsonObject = jsonObject
								.optJSONObject("sch");
						if (schJsonObject != null) {
							ret_alarm_action_get.enable_plan_alert = schJsonObject
									.optInt("enable");
							ret_alarm_action_get.full_time = schJsonObject
									.optInt("full_time");
							JSONArray timesArray = schJsonObject
									.optJSONArray("times");

							mcld_cls_wtime cls_wtime;
							if (timesArray != null) {
								ret_alarm_action_get.times = new mcld_cls_wtime[timesArray
										.length()];
								for (int i = 0; i < timesArray.length(); i++) {
									cls_wtime = new mcld_cls_wtime();
									JSONObject wtimeJsonObject = timesArray
											.optJSONObject(i);
									cls_wtime.end_time = wtimeJsonObject
											.optInt("end");
									cls_wtime.start_time = wtimeJsonObject
											.optInt("start");
									cls_wtime.wday = wtimeJsonObject
											.optInt("wday");
									ret_alarm_action_get.times[i] = cls_wtime;
								}
							}

						}
						// Every source's devs list is flattened into one array per action, e.g.
						// srcs [{devs:['a','b']},{devs:['c']}] give devs a, b, c.
						JSONArray actionArray = jsonObject
								.optJSONArray("actions");

						ret_alarm_action_get.actions = new mcld_cls_alarm_action[actionArray
								.length()];
						for (int i = 0; i < actionArray.length(); i++) {
							mcld_cls_alarm_action action = new mcld_cls_alarm_action();
							JSONObject actionObject = actionArray
									.optJSONObject(i);
							action.token = actionObject.optString("token");
							action.enable = actionObject.optInt("enable");
							action.name = actionObject.optString("name");
							action.io_out_enable = actionObject
									.optInt("io_out_enable");
							action.record_enable = actionObject
									.optInt("record_enable");
							action.snapshot_enable = actionObject
									.optInt("snapshot_enable");
							action.snapshot_interval = actionObject
									.optInt("snapshot_interval");
							action.pre_record_time = actionObject
									.optInt("pre_record_time");
							action.io_alert_time = actionObject
									.optInt("io_alert_time");

							JSONArray srcs = actionObject
									.optJSONArray("srcs");

							List<String> devList = new ArrayList<String>();

							for (int j = 0; j < srcs.length(); j++) {
								JSONArray dev = srcs.optJSONObject(j)
										.optJSONArray("devs");
								for (int k = 0; k < dev.length(); k++) {
									devList.add(dev.optString(k));
								}
							}
							String[] devs = new String[devList.size()];
							devs = devList.toArray(devs);
							action.devs = devs;
							ret_alarm_action_get.actions[i] = action;
						}

					}
				}
				retMessage.obj = ret_alarm_action_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "'," + "sn:'"
				+ ctx.sn + "'}}";

		sendMsg("ccm_alert_action_get", msgJson, handleAlarmActionGetAck);
	}

	/**
	 * 设置报警计划
	 * @param ctx
	 */
	public void alarm_plan_set(mcld_ctx_alarm_action_set ctx) {
		final mcld_ret_alarm_action_set ret_alarm_action_set = new mcld_ret_alarm_action_set();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleAlarmActionSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_alarm_action_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_alarm_action_set;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}";

		// Each device becomes its own source entry, e.g. devs a and b give
		// srcs:[{devs:["a"]},{devs:["b"]}], the reverse of the flattening in alarm_action_get; the
		// substring drops the trailing comma.
		if (ctx.action != null) {
			String devices = "";
			String[] devs = ctx.action.devs;
			if (devs != null && devs.length > 0) {
				String totalStr = "";
				for (int i = 0; i < devs.length; i++) {
					totalStr += "{devs:[\"" + devs[i] + "\"]},";
				}
				devices = totalStr.substring(0, totalStr.length() - 1);
			}

			// snapshot_interval is always sent as 0, and io_alert_time is left out here, unlike in
			// alarm_action_set.
			msgJson += ", actions:{token: '" + ctx.action.token
					+ "', enable:" + ctx.action.enable + ", name:'"
					+ ctx.action.name + "', io_out_enable:"
					+ ctx.action.io_out_enable + ", snapshot_enable:"
					+ ctx.action.snapshot_enable + ", record_enable:"
					+ ctx.action.record_enable
					+ ", snapshot_interval:0, pre_record_time:"
					+ ctx.action.pre_record_time + ", srcs:[" + devices + "]}";
		}

		// Unlike alarm_action_set, this adds the sch block; the actions object closes itself, and
		// the final }} closes sch and then the request.
		msgJson += ", enable:'" + ctx.enable + "'" + "," + "sch:{enable:"
				+ ctx.enable_plan_alert + "," + "full_time:" + ctx.full_time;

		if (ctx.times != null && ctx.times.length > 0) {
			msgJson += "," + "times:[";

			mcld_cls_wtime cls_wtime;
			for (int i = 0; i < ctx.times.length; i++) {
				cls_wtime = ctx.times[i];
				msgJson += "{wday:" + cls_wtime.wday + ","
						+ "start:" + cls_wtime.start_time + ","
						+ "end:" + cls_wtime.end_time + "},";
			}

			// Drops the comma after the last time window before the array is closed.
			msgJson = msgJson.substring(0, msgJson.length() - 1);

			msgJson += "]";
		}
		msgJson += "}}";

		sendMsg("ccm_alert_action_set", msgJson, handleAlarmActionSetAck);
	}

	/**
	 * 设置报警信息录制
	 * @param ctx
	 */
	public void alarm_action_set(mcld_ctx_alarm_action_set ctx) {
		final mcld_ret_alarm_action_set ret_alarm_action_set = new mcld_ret_alarm_action_set();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleAlarmActionSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_alarm_action_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_alarm_action_set;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}";

		// Same source layout as alarm_plan_set; this variant adds io_alert_time and sends no sch
		// block.
		if (ctx.action != null) {
			String devices = "";
			String[] devs = ctx.action.devs;
			if (devs != null && devs.length > 0) {
				String totalStr = "";
				for (int i = 0; i < devs.length; i++) {
					totalStr += "{devs:[\"" + devs[i] + "\"]},";
				}
				devices = totalStr.substring(0, totalStr.length() - 1);
			}

			msgJson += ", actions:{token: '" + ctx.action.token
					+ "', enable:" + ctx.action.enable + ", name:'"
					+ ctx.action.name + "', io_out_enable:"
					+ ctx.action.io_out_enable + ", snapshot_enable:"
					+ ctx.action.snapshot_enable + ", record_enable:"
					+ ctx.action.record_enable
					+ ", snapshot_interval:0, pre_record_time:"
					+ ctx.action.pre_record_time + ", io_alert_time:"
					+ ctx.action.io_alert_time + ", srcs:[" + devices + "]}";
		}

		msgJson += ", enable:'" + ctx.enable + "'";
		msgJson += "}";

		sendMsg("ccm_alert_action_set", msgJson, handleAlarmActionSetAck);
	}

	/**
	 * 获取录制计划
	 * @param ctx
	 */
	public void record_get(final mcld_ctx_record_get ctx) {
		final mcld_ret_record_get ret_record_get = new mcld_ret_record_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleRecordGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_record_get.result = errAdjust(ret_send_msg);
				if (ret_record_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// The schedule lives under task.sch; times is filled only when the reply
						// has it, and sd_ready is read from the top level.
						JSONObject sch = jsonObject.optJSONObject("task")
								.optJSONObject("sch");
						if (sch.has("times")) {
							JSONArray times = sch.optJSONArray("times");
							mcld_cls_wtime cls_wtime;
							int timesLength = times.length();
							ret_record_get.times = new mcld_cls_wtime[timesLength];
							for (int i = 0; i < timesLength; i++) {
								cls_wtime = new mcld_cls_wtime();
								JSONObject item = times.optJSONObject(i);
								cls_wtime.wday = item.optInt("wday");
								cls_wtime.start_time = item.optInt("start");
								cls_wtime.end_time = item.optInt("end");
								ret_record_get.times[i] = cls_wtime;
							}
						}
						ret_record_get.enable = sch.optInt("enable");
						ret_record_get.full_time = sch.optInt("full_time");
						ret_record_get.sd_ready = jsonObject
								.optInt("sd_ready");
					}
				}
				retMessage.obj = ret_record_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'"
				+ ctx.sn + "'}}";
		sendMsg("ccm_record_task_get", msgJson, handleRecordGetAck);
	}

	/**
	 * 设置录制计划
	 * @param ctx
	 */
	public void record_set(final mcld_ctx_record_set ctx) {
		final mcld_ret_record_set ret_record_set = new mcld_ret_record_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleRecordSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_record_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_record_set;
				retMessage.sendToTarget();
			}
		};

		StringBuilder builder = new StringBuilder();

		// The times fragment starts with a comma so it can follow full_time directly, e.g. one
		// window gives full_time:1,times:[{wday:1, start:0, end:86400}]; with no times the key is
		// left out.
		if (ctx.times != null && ctx.times.length > 0) {
			builder.append(",times:[");
			mcld_cls_wtime cls_wtime;

			for (int i = 0; i < ctx.times.length; i++) {
				cls_wtime = ctx.times[i];
				builder.append("{wday:" + cls_wtime.wday + ", "
						+ "start:" + cls_wtime.start_time + ", " + "end:"
						+ cls_wtime.end_time + "},");
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append("]");
		}

		// Unlike record(), no keep value is sent, so this writes the schedule once.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, " + "task:{sch:{enable:" + ctx.enable + ", "
				+ "full_time:" + ctx.full_time + builder.toString() + "}}"
				+ "}";
	
		sendMsg("ccm_record_task_set", msgJson, handleRecordSetAck);
	}

	/**
	 * 为设备升级
	 * @param ctx
	 */
	public void upgrade_set(final mcld_ctx_upgrade_set ctx) {
		final mcld_ret_upgrade_set ret_upgrade_set = new mcld_ret_upgrade_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleUpgradeSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// Only the result is reported; stat and progress are read through upgrade_get.
				ret_upgrade_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_upgrade_set;
				retMessage.sendToTarget();

			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, img_src:'download'}";

		sendMsg("ccm_upgrade", msgJson, handleUpgradeSetAck);
	}

	/**
	 * 获取升级信息
	 * @param ctx
	 */
	public void upgrade_get(final mcld_ctx_upgrade_get ctx) {
		final mcld_ret_upgrade_get ret_upgrade_get = new mcld_ret_upgrade_get();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleUpgradeGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_upgrade_get.result = errAdjust(ret_send_msg);

				if (ret_upgrade_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// The current and available versions come from the underscore-prefixed
						// keys _cur_ver and _valid_ver.
						ret_upgrade_get.status = jsonObject.optString("stat");
						ret_upgrade_get.progress = jsonObject
								.optInt("progress");
						ret_upgrade_get.ver_current = jsonObject
								.optString("_cur_ver");
						ret_upgrade_get.ver_valid = jsonObject
								.optString("_valid_ver");
						ret_upgrade_get.ver_extends = jsonObject
								.optString("remark");
						ret_upgrade_get.chang_history = jsonObject
								.optString("changes");
					}
				}
				retMessage.obj = ret_upgrade_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'},check:'" + ctx.check + "'}";
		sendMsg("ccm_upgrade_get", msgJson, handleUpgradeGetAck);
	}

	/**
	 * 	恢复设备出厂默认设置
	 * @param ctx
	 */
	public void restore(final mcld_ctx_restore ctx) {
		final mcld_ret_restore ret_restore = new mcld_ret_restore();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleRestoreAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_restore.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_restore;
				retMessage.sendToTarget();
			}
		};

		// keep_extends_cofig is inserted unquoted as the backup value.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, " + "backup:" + ctx.keep_extends_cofig + "}";
		sendMsg("ccm_restore", msgJson, handleRestoreAck);
	}

	/**
	 * 重启设备
	 * @param ctx
	 */
	public void reboot(final mcld_ctx_reboot ctx) {
		final mcld_ret_reboot ret_reboot = new mcld_ret_reboot();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleRebootAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_reboot.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_reboot;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + this.getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}}";
		sendMsg("ccm_reboot", msgJson, handleRebootAck);
	}

	/**
	 * 获取屏幕截图
	 * @param ctx
	 */
	public void snapshot_get(final mcld_ctx_snapshot_get ctx) {
		final mcld_ret_snapshot_get ret_snapshot_get = new mcld_ret_snapshot_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleSnapshotGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_snapshot_get.result = errAdjust(ret_send_msg);
				if (ret_snapshot_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						ret_snapshot_get.token = jsonObject.optString("token");
						ret_snapshot_get.url = jsonObject.optJSONObject("uri")
								.optString("url");
					}
				}
				retMessage.obj = ret_snapshot_get;
				retMessage.sendToTarget();
			}
		};

		// The token goes through AgentUtils.getToken as in play; the reply's token and uri.url are
		// returned.
		String token = AgentUtils.getToken(ctx.token);

		sendMsg("ccm_snapshot", "{sess:{nid:'" + getNidBaseSid() + "', "
				+ "sn:'" + ctx.sn + "'}, token:'" + token + "'}",
				handleSnapshotGetAck);
	}

	/**
	 * 获取麦克，喇叭音量控制
	 * @param ctx
	 */
	public void audio_get(final mcld_ctx_audio_get ctx) {
		final mcld_ret_audio_get ret_audio_get = new mcld_ret_audio_get();
		final Message retMessage = ctx.handler.obtainMessage();
		Handler handleMicGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_audio_get.result = errAdjust(ret_send_msg);
				if (ret_audio_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// The mic level comes from the first entry of the conf array, whereas the
						// speaker conf is a single object.
						ret_audio_get.mic_level = jsonObject
								.optJSONArray("conf").optJSONObject(0)
								.optInt("level");
					}
				}
				retMessage.obj = ret_audio_get;
				retMessage.sendToTarget();
			}
		};

		// First step reads the speaker level (token ao0); on success the mic level is read next,
		// and the mic handler sends the single reply.
		Handler handleSpeakerGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_audio_get.result = errAdjust(ret_send_msg);
				if (ret_audio_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						ret_audio_get.speaker_level = jsonObject.optJSONObject(
								"conf").optInt("level");
						sendMsg("ccm_mic_get", "{sess:{nid:'" + getNidBaseSid()
								+ "', " + "sn:'" + ctx.sn + "'}}",
								handleMicGetAck);
					} else {
						retMessage.obj = ret_audio_get;
						retMessage.sendToTarget();
					}
				} else {
					retMessage.obj = ret_audio_get;
					retMessage.sendToTarget();
				}
			}
		};

		sendMsg("ccm_speaker_get", "{sess:{nid:'" + getNidBaseSid() + "', "
				+ "sn:'" + ctx.sn + "'}, token:'ao0'}", handleSpeakerGetAck);
	}

	/**
	 * 设置麦克，喇叭音量控制
	 * @param ctx
	 */

	public void audio_set(final mcld_ctx_audio_set ctx) {
		final mcld_ret_audio_set ret_audio_set = new mcld_ret_audio_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleMicSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_audio_set.result = errAdjust(ret_send_msg);
				retMessage.obj = ret_audio_set;
				retMessage.sendToTarget();
			}
		};

		Handler handleMicGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_audio_set.result = errAdjust(ret_send_msg);

				if (ret_audio_set.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						// The mic config is written back with its read silent, token and entity
						// values and only level replaced by ctx.mic_level, so the other settings
						// are kept.
						JSONObject confObj = jsonObject.optJSONArray("conf")
								.optJSONObject(0);
						JSONObject entity = confObj.optJSONObject("entity");
						String msgJson = "{silent:'"
								+ confObj.optInt("silent") + "',token:'"
								+ confObj.optString("token") + "',level:'"
								+ ctx.mic_level + "',entity:{use_counts:'"
								+ entity.optInt("use_counts") + "',token:'"
								+ entity.optString("token") + "', name:'"
								+ entity.optString("name") + "'}}";
						sendMsg("ccm_mic_set", "{sess:{nid:'"
								+ getNidBaseSid() + "', " + "sn:'"
								+ ctx.sn + "'}, "
								+ "conf:[" + msgJson
								+ "], force_persistence:1}", handleMicSetAck);

					} else {
						retMessage.obj = ret_audio_set;
						retMessage.sendToTarget();
					}
				} else {
					retMessage.obj = ret_audio_set;
					retMessage.sendToTarget();
				}
			}
		};

		// First of three steps: speaker level set, current mic config read, mic config written
		// back; any failure stops the chain and is reported.
		Handler handleSpeakerSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_audio_set.result = errAdjust(ret_send_msg);

				if (ret_audio_set.result == null) {
					sendMsg("ccm_mic_get", "{sess:{nid:'" + getNidBaseSid()
							+ "', " + "sn:'" + ctx.sn + "'}}", handleMicGetAck);
				} else {
					retMessage.obj = ret_audio_set;
					retMessage.sendToTarget();
				}
			}
		};

		// force_persistence:1 is sent with both the speaker and the mic writes.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}, " + "conf:{token:'ao0', level:"
				+ ctx.speaker_level + "}, force_persistence:1}";

		sendMsg("ccm_speaker_set", msgJson, handleSpeakerSetAck);
	}

	/**
	 * 视频控制（TODO）
	 * @param ctx
	 */
	public void video_get(final mcld_ctx_video_get ctx) {
	}

	/**
	 * 视频控制（TODO）
	 * @param ctx
	 */
	public void video_set(final mcld_ctx_video_set ctx) {
	}

	/**
	 * 获取网络信息
	 * @param ctx
	 */
	public void net_get(final mcld_ctx_net_get ctx) {
		final mcld_ret_net_get ret_net_get = new mcld_ret_net_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleNetGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_net_get.result = errAdjust(ret_send_msg);

				if (ret_net_get.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						JSONObject info = jsonObject.optJSONObject("info");
						// Each interface in ifs becomes one mcld_cls_network; the phy, ipv4,
						// wifi_client and dhcp_srv blocks are optional and fill their parts only
						// when present.
						if (info.has("ifs")) {
							JSONArray ifsArray = info.optJSONArray("ifs");
							int ifsLength = ifsArray.length();
							ret_net_get.networks = new mcld_cls_network[ifsLength];

							for (int i = 0; i < ifsLength; i++) {
								mcld_cls_net_info net_info = new mcld_cls_net_info();
								mcld_cls_network cls_network = new mcld_cls_network();

								JSONObject ifsObject = ifsArray.optJSONObject(i);
								cls_network.enable = ifsObject.optInt("enabled");
								cls_network.token = ifsObject
										.optString("token");

								// phy
								if (ifsObject.has("phy")) {
									JSONObject phyConf = ifsObject.optJSONObject(
											"phy").optJSONObject("conf");
									JSONObject phyInfo = ifsObject.optJSONObject(
											"phy").optJSONObject("info");
									net_info.mac = phyInfo.optString("mac");
									net_info.mode = phyConf.optString("mode");
									net_info.name = phyInfo.optString("name");
									net_info.type = phyInfo.optString("type");
									net_info.status = phyInfo.optString("stat");
									cls_network.net_info = net_info;
								}

								// ipv4
								if (ifsObject.has("ipv4")) {
									mcld_cls_ip cls_ip = new mcld_cls_ip();
									JSONObject ipConf = ifsObject.optJSONObject(
											"ipv4").optJSONObject("conf");
									JSONObject ipInfo = ifsObject
											.optJSONObject("ipv4").optJSONObject(
													"info");

									cls_ip.mode = ipConf.optString("mode");
									cls_ip.enable = ipConf.optInt("enabled");
									cls_ip.status = ipInfo.optString("stat");

									// In dhcp mode the live addresses come from info.ip; otherwise
									// the configured static_ip is used if present, else ip, mask
									// and gateway stay unset.
									if (cls_ip.mode.equals("dhcp")) {
										JSONObject ipObject = ipInfo.optJSONObject("ip");
										cls_ip.ip = ipObject.optString("addr");
										cls_ip.mask = ipObject.optString("mask");
										cls_ip.gateway = ipObject
												.optString("gw");
									} else if (ipConf.has("static_ip")) {
										JSONObject static_ip = ipConf
												.optJSONObject("static_ip");
										cls_ip.ip = static_ip.optString("addr");
										cls_ip.mask = static_ip.optString("mask");
										cls_ip.gateway = static_ip.optString("gw");
									}

									cls_network.ip_obj = cls_ip;
								}

								// wifi_client
								if (ifsObject.has("wifi_client")) {
									JSONObject wifiClient = ifsObject
											.optJSONObject("wifi_client");

									JSONObject confObj = wifiClient
											.optJSONObject("conf");
									cls_network.use_wifi_enable = confObj
											.optInt("enabled");
									cls_network.use_wifi_ssid = confObj
											.optString("ssid");
									cls_network.use_wifi_passwd = confObj
											.optString("key");

									JSONObject infoObj = wifiClient
											.optJSONObject("info");
									cls_network.use_wifi_status = infoObj
											.optString("stat");

									if (wifiClient.has("ap_list")) {
										JSONArray apList = wifiClient
												.optJSONArray("ap_list");
										int length = apList.length();
										cls_network.wifi = new mcld_cls_wifi[length];

										for (int j = 0; j < length; j++) {
											JSONObject ap = apList
													.optJSONObject(j);
											mcld_cls_wifi cls_wifi = new mcld_cls_wifi();
											cls_wifi.connect = ap
													.optInt("connect");
											cls_wifi.quality = ap
													.optInt("quality");
											cls_wifi.signal_level = ap
													.optInt("signal");
											cls_wifi.ssid = ap
													.optString("ssid");
											cls_wifi.encrypt = ap
													.optString("encrypt");
											// wps is "yes" whenever the access point entry has a
											// wps key, whatever its value.
											cls_wifi.wps = ap
													.has("wps") ? "yes" : "no";

											cls_network.wifi[j] = cls_wifi;
										}
									}
								}

								// dhcp_srv
								if (ifsObject.has("dhcp_srv")) {

									mcld_cls_dhcp_srv cls_dhcp_srv = new mcld_cls_dhcp_srv();
									JSONObject dhcpSrvConf = ifsObject.optJSONObject(
											"dhcp_srv").optJSONObject("conf");

									cls_dhcp_srv.enable = dhcpSrvConf.optInt("enabled");
									cls_dhcp_srv.gateway = dhcpSrvConf.optString("gw");
									cls_dhcp_srv.start_ip = dhcpSrvConf.optString("ip_start");
									cls_dhcp_srv.end_ip = dhcpSrvConf.optString("ip_end");

									cls_network.dhcp_srv_obj = cls_dhcp_srv;
								}

								ret_net_get.networks[i] = cls_network;
							}
						}

						// dns
						if (info.has("dns")) {
							mcld_cls_dns cls_dns = new mcld_cls_dns();
							JSONObject dnsConf = info.optJSONObject("dns")
									.optJSONObject("conf");
							JSONObject dnsInfo = info.optJSONObject("dns")
									.optJSONObject("info");

							cls_dns.enable = dnsConf.optInt("enabled");
							cls_dns.mode = dnsConf.optString("mode");
							cls_dns.status = dnsInfo.optString("stat");

							// The runtime dns list is preferred, the configured static_dns is the
							// fallback, and optString(1) yields an empty string when only one
							// server is listed.
							if (dnsInfo.has("dns")) {
								cls_dns.dns = dnsInfo.optJSONArray("dns")
										.optString(0);
								cls_dns.secondary_dns = dnsInfo.optJSONArray(
										"dns").optString(1);
							} else {
								cls_dns.dns = dnsConf.optJSONArray(
										"static_dns").optString(0);
								cls_dns.secondary_dns = dnsConf.optJSONArray(
										"static_dns").optString(1);
							}

							ret_net_get.dns = cls_dns;
						}
					}
				}
				retMessage.obj = ret_net_get;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', " + "sn:'"
				+ ctx.sn + "'}";

		// force_scan "yes" narrows the request to the wifi_client block of token ra0 and asks for
		// a fresh scan; any other value reads everything.
		if (ctx.force_scan != null && ctx.force_scan.equals("yes")) {
			msgJson = msgJson + ",token:'ra0', items:[wifi_client], force_scan:1";
		}

		msgJson += "}";

		sendMsg("ccm_net_get", msgJson, handleNetGetAck);
	}

	/**
	 * 配置网络
	 * @param ctx
	 */
	public void net_set(final mcld_ctx_net_set ctx) {
		final mcld_ret_net_set ret_net_set = new mcld_ret_net_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleNetSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ctx.isCancelled){
					return;
				}
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_net_set.result = errAdjust(ret_send_msg);

				if (ret_net_set.result == null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					if (jsonObject != null) {
						ret_net_set.reboot_needed = jsonObject
								.optInt("reboot_needed");
					}
				}
				retMessage.obj = ret_net_set;
				retMessage.sendToTarget();
			}
		};

		String msgJson = "";

		// Only the first network in ctx.networks is sent.
		mcld_cls_network net = ctx.networks[0];

		// A disabled interface is sent as its token plus enabled:0, with no address, wifi or dns
		// settings.
		if (net.enable == 0) {
			msgJson = "{sess:{nid:" + this.getNidBaseSid() + ", sn:" + ctx.sn
			+ "}, info:{ifs:{token:'"
			+ net.token + "', enabled:0}}}";

		} else {

			mcld_cls_dns dns = ctx.dns;
			mcld_cls_ip ip = net.ip_obj;
			msgJson = "{sess:{nid:" + this.getNidBaseSid() + ", sn:" + ctx.sn
			+ "}, info:{ifs:{token:'"
			+ net.token + "', enabled:1";
			// Modes other than dhcp and static add no ipv4 block.
			if ("dhcp".equals(ip.mode)) {
				msgJson += ",ipv4:{conf:{mode:dhcp, enabled:1}}";
			} else if ("static".equals(ip.mode)) {
				msgJson += ",ipv4:{conf:{mode:static, enabled:1, static_ip:{addr:'"
					+ ip.ip
					+ "', gw:'"
					+ ip.gateway
					+ "', mask:'"
					+ ip.mask
					+ "'}}}";
			}

			// Only token ra0 gets wifi settings: wificlient mode sends ssid and key, any other
			// mode sends adhoc with a dhcp_srv range; both strings close the ifs object, as the
			// plain } does for other tokens.
			if (net.token.equals("ra0")) {
				if (net.use_wifi_mode.equals("wificlient")) {

					msgJson = msgJson
					+ ",phy:{conf:{ mode:'wificlient', mtu:1500}},wifi_client:{conf:{enabled:1, ssid:'"
					+ net.use_wifi_ssid + "'," + "key:'"
					+ net.use_wifi_passwd + "'}}}";
				} else {

					msgJson = msgJson
					+ ",phy:{conf:{ mode:'adhoc', mtu:1500}}, dhcp_srv:{conf:{enabled:1, ip_start:'"
					+ net.dhcp_srv_obj.start_ip + "', "
					+ "ip_end:\"" + net.dhcp_srv_obj.end_ip
					+ "\" ,"
					+ "gw: \"" + net.dhcp_srv_obj.gateway + "\" }}}";
				}
			} else {
				msgJson += "}";
			}

			// The dns block sits inside info beside ifs; the closing }}}} ends conf, dns, info and
			// the request.
			msgJson += ",dns:{conf:{enabled:1, mode:'" + dns.mode
			+ "', static_dns:['" + dns.dns + "', '"
			+ dns.secondary_dns + "']}}}}";

		}

		sendMsg("ccm_net_set", msgJson, handleNetSetAck);
	}

	/**
	 * 获取报警mask区域
	 * @param ctx
	 */
	public void alarm_mask_get(final mcld_ctx_alarm_mask_get ctx) {
		final mcld_ret_alarm_mask_get ret_alarm_mask_get = new mcld_ret_alarm_mask_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleMaskGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				// views is created before the result is known, so even a failed reply carries an
				// empty map.
				ret_alarm_mask_get.views = new HashMap<Integer, int[]>();
				ret_alarm_mask_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_alarm_mask_get.result == null && ret_send_msg.obj != null) {
					JSONObject confJsonObject = jsonObject.optJSONObject("conf");
					ret_alarm_mask_get.enable = confJsonObject.optInt("enable");
					ret_alarm_mask_get.matrix_height = confJsonObject.optInt("matrix_height");
					ret_alarm_mask_get.matrix_width = confJsonObject.optInt("matrix_width");
					JSONArray posArray = confJsonObject.optJSONArray("pos");
					if (posArray != null){
						for (int i = 0; i < posArray.length(); i++) {
							JSONObject indexViewsJsonObject = posArray.optJSONObject(i);
							int index = indexViewsJsonObject.optInt("index");
							JSONArray bitmapArray = indexViewsJsonObject.optJSONArray("bitmap");
							// Each row has exactly matrix_width values; bitmap entries missing
							// from the reply read as 0 through optInt.
							int[] views = new int[ret_alarm_mask_get.matrix_width];
							for (int j = 0; j < ret_alarm_mask_get.matrix_width; j++) {
								views[j] = bitmapArray.optInt(j);
							}
							// Rows are keyed by index; a repeated index keeps the later row.
							ret_alarm_mask_get.views.put(index, views);
						}
					}
				}

				retMessage.obj = ret_alarm_mask_get;
				retMessage.sendToTarget();

			}
		};

		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx.sn + "'}}";
		
		sendMsg("ccm_motion_mask_get", msgJson, handleMaskGetAck);
	}
	
	/**
	 * 设置报警mask区域
	 * @param ctx
	 */
	public void alarm_mask_set(final mcld_ctx_alarm_mask_set ctx) {
		final mcld_ret_alarm_mask_set ret_alarm_mask_set  = new mcld_ret_alarm_mask_set ();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handlerMaskSetAck  = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_alarm_mask_set.result = errAdjust(ret_send_msg);
				
				retMessage.obj = ret_alarm_mask_set;
				retMessage.sendToTarget();
			}
		};
		String msgJson;
		if(ctx.enable!=0)
		{
		    // Zero dimensions fall back to 9 rows by 16 columns, and the defaults are written back
		    // into ctx.
		    if(ctx.matrix_height == 0){
				ctx.matrix_height = 9;
			}
			
			if(ctx.matrix_width == 0){
				ctx.matrix_width = 16;
			}
			msgJson = "{sess:{nid:" + getNidBaseSid() + ", sn:" +ctx.sn+ "}, conf:{matrix_width:" + ctx.matrix_width + ",matrix_height:" + ctx.matrix_height+",enable:1,pos:[";
			Iterator <Integer> iterator= ctx.views.keySet().iterator();
			while(iterator.hasNext()){
				Integer index =iterator.next();
				msgJson +="{index:"+ index+ ",bitmap:[";
				// Every views array must hold at least matrix_width values, e.g. width 3 and views
				// {2:[1,0,1]} give pos:[{index:2,bitmap:[1,0,1]}]; the last value closes the row
				// with ]}.
				for(int i=0;i<ctx.matrix_width;i++){
					if(i<ctx.matrix_width-1){
						msgJson += ctx.views.get(index)[i]+",";
					}else{
						msgJson += ctx.views.get(index)[i]+"]},";
					}
				}		
			}
			// Drops the comma after the last row; with no views, pos stays empty.
			if(ctx.views.size()>0){
			msgJson = msgJson.substring(0, msgJson.length() - 1);
			}
			msgJson += "]}}";
			MLog.e(msgJson);
		}else
		{
			// Disabling sends only enable:0 and leaves the mask layout out.
			msgJson = "{sess:{nid:" + getNidBaseSid() + ", sn:" +ctx.sn+ "}, conf:{enable:0}}";
		}
		sendMsg("ccm_motion_mask_set", msgJson, handlerMaskSetAck);
	
	}
	
	/**
	 * 获取云台curise信息
	 * @param ctx
	 */
	public void alarm_curise_get(final mcld_ctx_curise_get ctx){
		final mcld_ret_curise_get ret_curise_get = new mcld_ret_curise_get();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handleCuriseGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_curise_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				// Points come from curise_info.points, while enable is taken from curise_info
				// itself.
				if (ret_curise_get.result == null && ret_send_msg.obj != null) {
					JSONObject curiseObject=jsonObject.optJSONObject("curise_info");
					JSONArray pointsArray = curiseObject.optJSONArray("points");
					ret_curise_get.enable=curiseObject.optInt("enable");
					if(pointsArray != null){
						ret_curise_get.cls_curise_points = new mcld_cls_curise_point[pointsArray.length()];
						for(int i=0;i<pointsArray.length();i++){
							ret_curise_get.cls_curise_points[i] = new mcld_cls_curise_point();
							
							JSONObject pointJsonObject = pointsArray.optJSONObject(i);
							ret_curise_get.cls_curise_points[i].enable=pointJsonObject.optInt("enable");
							ret_curise_get.cls_curise_points[i].index=pointJsonObject.optInt("index");
							ret_curise_get.cls_curise_points[i].x=pointJsonObject.optInt("x");
							ret_curise_get.cls_curise_points[i].y=pointJsonObject.optInt("y");
						}
					}
				}
				
				retMessage.obj = ret_curise_get;
				retMessage.sendToTarget();
				
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx.sn + "'}}";
		sendMsg("ccm_curise_get", msgJson, handleCuriseGetAck);
	}
	
	/**
	 * 设置云台curise
	 * @param ctx
	 */
	public void alarm_curise_set(final mcld_ctx_curise_set ctx){
		final mcld_ret_curise_set ret_curise_set = new mcld_ret_curise_set();
		final Message retMessage = ctx.handler.obtainMessage();

		Handler handlerCuriseSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_curise_set.result = errAdjust(ret_send_msg);
				
                
				retMessage.obj = ret_curise_set;
				retMessage.sendToTarget();
			}
		};
		// type and index are inserted as given.
		String msgJson = "{sess:{nid:" + getNidBaseSid() + ", sn:" + ctx.sn + "},type:"+ctx.type+",index:"+ctx.index+"}";
        sendMsg("ccm_curise_set", msgJson, handlerCuriseSetAck);
        
		
	}
	
	/**
	 * 获取视频段落
	 * @param ctx_play_segs_get
	 */
	public void play_segs_get(final mcld_ctx_play_segs_get ctx_play_segs_get){
		final mcld_ret_play_segs_get ret_play_segs_get = new mcld_ret_play_segs_get();
		final Message retMessage = ctx_play_segs_get.handler.obtainMessage();

		Handler handlerPlaySegsGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_play_segs_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_play_segs_get.result == null && ret_send_msg.obj != null) {
					// Two reply formats: a packed segs2 string, used whenever it is non-empty, and
					// a segs JSON array as the fallback.
					String segsString = jsonObject.optString("segs2");
					if (segsString!=null&&segsString.length()>0) {
						byte[] temp=null;
						try {
							temp = jsonObject.optString("segs2").getBytes();
							MLog.e(new String(temp, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							segsString = new String(temp, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						// each segment is a fixed 28-char record
						int segslength = segsString.length()/28;
						ret_play_segs_get.list_cls_segs=new mcld_cls_segs[segslength];
						for(int i=0;i<segslength;i++){
							String segString = segsString.substring(i*28,(i+1)*28);
							ret_play_segs_get.list_cls_segs[i] = new mcld_cls_segs();
							// Record layout: characters 0-4 cluster_id, 4-8 seg_id, 8-16
							// start_time, 16-24 end_time, 24-28 flag; each slice becomes bytes
							// through ISO-8859-1, which maps each char from U+0000 to U+00FF to
							// one byte of the same value.
							ret_play_segs_get.list_cls_segs[i].cluster_id = AgentUtils.byte2int(segString.substring(0, 4).getBytes(StandardCharsets.ISO_8859_1));
							MLog.e(String.valueOf(AgentUtils.byte2int(segString.substring(0, 4).getBytes())));
							MLog.e(String.valueOf(AgentUtils.bytesToInt(segString.substring(0, 4).getBytes())));
							ret_play_segs_get.list_cls_segs[i].seg_id = AgentUtils.byte2int(segString.substring(4, 8).getBytes(StandardCharsets.ISO_8859_1));
							ret_play_segs_get.list_cls_segs[i].start_time = AgentUtils.byte2long(segString.substring(8, 16).getBytes(StandardCharsets.ISO_8859_1));
							ret_play_segs_get.list_cls_segs[i].end_time = AgentUtils.byte2long(segString.substring(16, 24).getBytes(StandardCharsets.ISO_8859_1));
							ret_play_segs_get.list_cls_segs[i].flag = AgentUtils.byte2int(segString.substring(24, 28).getBytes(StandardCharsets.ISO_8859_1));
							
						}
					}else {
					JSONArray segsArray = jsonObject.optJSONArray("segs");
					if(segsArray != null){
						ret_play_segs_get.list_cls_segs = new mcld_cls_segs[segsArray.length()];
						if(segsArray != null){
							for(int i=0;i<segsArray.length();i++){
								JSONObject segsJsonObject = segsArray.optJSONObject(i);
								ret_play_segs_get.list_cls_segs[i] = new mcld_cls_segs();
								ret_play_segs_get.list_cls_segs[i].cluster_id = segsJsonObject.optInt("cid");
								ret_play_segs_get.list_cls_segs[i].seg_id = segsJsonObject.optInt("sid");
								// stm and etm go through Long.decode, so decimal text, 0x or # hex
								// and leading-zero octal are all accepted.
								ret_play_segs_get.list_cls_segs[i].start_time = Long.decode(segsJsonObject.optString("stm"));
								ret_play_segs_get.list_cls_segs[i].end_time = Long.decode(segsJsonObject.optString("etm"));
								ret_play_segs_get.list_cls_segs[i].flag = segsJsonObject.optInt("f");
							}
						}
					}
					} 
				}
				retMessage.obj = ret_play_segs_get;
				retMessage.sendToTarget();
				
			}
		};
		
		// The request carries sn twice, the session sn from ctx.sn and a top-level sn from dev_sn,
		// with the time range as quoted strings.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_play_segs_get.sn + "'},"
				+ "sn:'" + ctx_play_segs_get.dev_sn + "',"
				+ "start_time:'" + ctx_play_segs_get.start_time + "',"
				+ "end_time:'" + ctx_play_segs_get.end_time + "'}";

		sendMsg("ccm_segs_get", msgJson, handlerPlaySegsGetAck);
		
	}

	
	/**
	 * 获取盒子下的摄像头列表
	 * @param ctx_ipcs_get
	 */
	public void ipcs_get(final mcld_ctx_ipcs_get ctx_ipcs_get){

		final mcld_ret_ipcs_get ret_ipcs_get = new mcld_ret_ipcs_get();
		final Message retMessage = ctx_ipcs_get.handler.obtainMessage();

		Handler handlerIpcsGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_ipcs_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_ipcs_get.result == null && ret_send_msg.obj != null) {
					JSONArray ipcsArray = jsonObject.optJSONArray("ipcs");
					if(ipcsArray != null){
						ret_ipcs_get.cls_ipcs = new mcld_cls_ipcs[ipcsArray.length()];
						for(int i=0;i<ipcsArray.length();i++){
							JSONObject ipcsJsonObject = ipcsArray.optJSONObject(i);
							ret_ipcs_get.cls_ipcs[i] = new mcld_cls_ipcs();
							// Each camera under the box is returned with its sn and online flag.
							ret_ipcs_get.cls_ipcs[i].sn = ipcsJsonObject.optString("sn");
							ret_ipcs_get.cls_ipcs[i].online = ipcsJsonObject.optInt("online");
						}
					}
				}
				retMessage.obj = ret_ipcs_get;
				retMessage.sendToTarget();
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_ipcs_get.sn + "'}}";
		
		sendMsg("ccm_ipcs_get", msgJson, handlerIpcsGetAck);
		
	}
	
	/**
	 * 获取盒子配置
	 * @param ctx_box_get
	 */
	public void box_get(final mcld_ctx_box_get ctx_box_get){
		final mcld_ret_box_get ret_box_get = new mcld_ret_box_get();
		final Message retMessage = ctx_box_get.handler.obtainMessage();

		Handler handlerBoxGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_box_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_box_get.result == null && jsonObject!= null) {
					JSONArray date_infosArray = jsonObject.optJSONArray("date_infos");
					JSONArray ipcsArray = jsonObject.optJSONArray("ipcs");
					JSONArray segsArray = jsonObject.optJSONArray("segs");
					JSONObject segs_sdcObject = jsonObject.optJSONObject("segs_sdc");
					// date_infos, ipcs and segs are each filled only when present in the reply.
					if(date_infosArray != null){
						ret_box_get.date_infos = new mcld_cls_date_infos[date_infosArray.length()];
						for(int i=0;i<date_infosArray.length();i++){
							JSONObject boxJsonObject = date_infosArray.optJSONObject(i);
							ret_box_get.date_infos[i] = new mcld_cls_date_infos();
							ret_box_get.date_infos[i].date = boxJsonObject.optInt("date");
							ret_box_get.date_infos[i].info = boxJsonObject.optInt("info");
						}
					}
					if(ipcsArray !=null){
						ret_box_get.ipcs = new mcld_cls_ipcs[ipcsArray.length()];
						for(int i=0;i<ipcsArray.length();i++){
							JSONObject ipcJsonObject = ipcsArray.optJSONObject(i);
							ret_box_get.ipcs[i] = new mcld_cls_ipcs();
							ret_box_get.ipcs[i].sn = ipcJsonObject.optString("sn");
							ret_box_get.ipcs[i].online = ipcJsonObject.optInt("online");
						}
					}
					if(segsArray !=null){
						ret_box_get.segs = new mcld_cls_segs[segsArray.length()];
						for(int i=0;i<segsArray.length();i++){
							JSONObject segJsonObject = segsArray.optJSONObject(i);
							ret_box_get.segs[i] = new mcld_cls_segs();
							ret_box_get.segs[i].cluster_id = segJsonObject.optInt("cid");
							ret_box_get.segs[i].seg_id = segJsonObject.optInt("sid");
							ret_box_get.segs[i].start_time = Long.decode(segJsonObject.optString("stm"));
							ret_box_get.segs[i].end_time = Long.decode(segJsonObject.optString("etm"));
							ret_box_get.segs[i].flag = segJsonObject.optInt("f");
						}
					} 
					// segs_sdc is decoded only when record_num lies between 0 and the length of
					// the cid text; without segs_sdc, record_num is 0 and the block is skipped.
					int record_num = segs_sdcObject != null ? segs_sdcObject.optInt("record_num") : 0;
					if( segs_sdcObject!= null && record_num >= 0
							&& record_num <= segs_sdcObject.optString("cid").length() ){
						String cluster_id = segs_sdcObject.optString("cid");
						String seg_id = segs_sdcObject.optString("sid");	        
						String start_time = segs_sdcObject.optString("stm");		      
						String end_time = segs_sdcObject.optString("etm");
						String flag = segs_sdcObject.optString("f");
						ret_box_get.segs_sdc = new mcld_cls_segs[record_num];
						int dst_cid[] = new int[record_num];
						int dst_sid[] = new int[record_num];
						long dst_stm[] = new long[record_num];
						long dst_etm[] = new long[record_num];
						int dst_f[] = new int[record_num];
						// Each of the five strings is decoded by a fresh MEncrypt's sdcDecode into
						// an array of record_num entries; the arrays are then joined by position
						// into segments.
						MEncrypt mEncrypt = new MEncrypt();
						mEncrypt.sdcDecode(cluster_id, dst_cid);
						mEncrypt.sdcDecode(seg_id, dst_sid);
						mEncrypt.sdcDecode(start_time, dst_stm);
						mEncrypt.sdcDecode(end_time, dst_etm);
						mEncrypt.sdcDecode(flag, dst_f);
						
						for(int i=0;i<record_num;i++){
							ret_box_get.segs_sdc[i] = new mcld_cls_segs();
							ret_box_get.segs_sdc[i].cluster_id = dst_cid[i];
							ret_box_get.segs_sdc[i].seg_id = dst_sid[i];
							ret_box_get.segs_sdc[i].start_time = dst_stm[i];
							ret_box_get.segs_sdc[i].end_time = dst_etm[i];
							ret_box_get.segs_sdc[i].flag = dst_f[i];
						}
					} 
				}
				retMessage.obj = ret_box_get;
				retMessage.sendToTarget();
			}
		};
		
		// flag and the time range are sent unquoted here, unlike in play_segs_get.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_box_get.sn + "'},"
				+ "sn:'" + ctx_box_get.dev_sn + "',"
				+ "flag:" + ctx_box_get.flag + "," 
				+ "start_time:" + ctx_box_get.start_time + "," 
				+ "end_time:" + ctx_box_get.end_time + "}";
		
		sendMsg("ccm_box_get", msgJson, handlerBoxGetAck);
		
	}
	
	/**
	 * 为盒子添加摄像头
	 * @param ctx_box_set
	 */
	public void box_set(final mcld_ctx_box_set ctx_box_set){
		final mcld_ret_box_set ret_box_set = new mcld_ret_box_set();
		final Message retMessage = ctx_box_set.handler.obtainMessage();

		Handler handlerBoxSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_box_set.result = errAdjust(ret_send_msg);
				if (ret_box_set.result == null ) {
					if(ret_send_msg.obj!= null){
					}
				}
				// A Toast with the result text is shown on the application context before the
				// reply is posted.
				Toast.makeText(mApp, ret_box_set.result,Toast.LENGTH_LONG).show();
				retMessage.obj = ret_box_set;
				retMessage.sendToTarget();
			}
		};
		
		// ipc_sn is inserted unquoted.
		String msgJson = "{sess:{nid:'" + this.getNidBaseSid() + "', sn:'" + ctx_box_set.sn + "'},"
				+ "cmd:'ctrl'," + "sn:" + ctx_box_set.ipc_sn +  "}";
		
		sendMsg("ccm_box_set", msgJson, handlerBoxSetAck);
		
	}
	
	/**
	 * 	获取外部交换机信息
	 * @param ctx_exsw_get
	 */
	public void exsw_get(final mcld_ctx_exsw_get ctx_exsw_get){
		final mcld_ret_exsw_get ret_exsw_get = new mcld_ret_exsw_get();
		final Message retMessage = ctx_exsw_get.handler.obtainMessage();

		Handler handlerExswGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_exsw_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_exsw_get.result == null && ret_send_msg.obj != null) {
					// The only value read is enable; exsw_set writes the same key.
					ret_exsw_get.enable = jsonObject.optInt("enable");
				}
				retMessage.obj = ret_exsw_get;
				retMessage.sendToTarget();
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_exsw_get.sn + "'}}";
		
		sendMsg("ccm_exsw_get", msgJson, handlerExswGetAck);
		
	}
	
	/**
	 * 设置外部交换机信息
	 * @param ctx_exsw_set
	 */
	public void exsw_set(final mcld_ctx_exsw_set ctx_exsw_set){
		final mcld_ret_exsw_set ret_exsw_set = new mcld_ret_exsw_set();
		final Message retMessage = ctx_exsw_set.handler.obtainMessage();

		Handler handlerExswSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_exsw_set.result = errAdjust(ret_send_msg);
				if (ret_exsw_set.result == null ) {
					if(ret_send_msg.obj!= null){
					}
				}
				retMessage.obj = ret_exsw_set;
				retMessage.sendToTarget();
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_exsw_set.sn + "'},"
				+ "enable:" + ctx_exsw_set.enable +  "}";
		
		sendMsg("ccm_exsw_set", msgJson, handlerExswSetAck);
		
	}
	
	/**
	 * 激活基站（老版本）
	 * @param ctx_box_login
	 */
	public void box_login(final mcld_ctx_box_login ctx_box_login){
		final mcld_ret_box_login ret_box_login = new mcld_ret_box_login();
		final Message retMessage = ctx_box_login.handler.obtainMessage();

		Handler handlerBoxLoginAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_box_login.result = errAdjust(ret_send_msg);
				if (ret_box_login.result == null ) {
					if(ret_send_msg.obj!= null){
					}
				}
				retMessage.obj = ret_box_login;
				retMessage.sendToTarget();
			}
		};
		
		// The older form sends username and password unquoted along with enable; box_login_new
		// sends only enable, to the same ccm_box_login type.
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_box_login.sn + "'},"
				+ "username:" + ctx_box_login.username +  "," 
				+ "password:" + ctx_box_login.password +  "," 
				+ "enable:" + ctx_box_login.enable +  "}";
		
		sendMsg("ccm_box_login", msgJson, handlerBoxLoginAck);
		
	}
	
	/**
	 * 激活基站
	 * @param ctx_box_login
	 */
	public void box_login_new(final mcld_ctx_box_login ctx_box_login){
		final mcld_ret_box_login ret_box_login = new mcld_ret_box_login();
		final Message retMessage = ctx_box_login.handler.obtainMessage();

		Handler handlerBoxLoginAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_box_login.result = errAdjust(ret_send_msg);
				if (ret_box_login.result == null ) {
					if(ret_send_msg.obj!= null){
					}
				}
				retMessage.obj = ret_box_login;
				retMessage.sendToTarget();
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_box_login.sn + "'},"
				+ "enable:" + ctx_box_login.enable +  "}";
		
		sendMsg("ccm_box_login", msgJson, handlerBoxLoginAck);
		
	}
	
	/**
	 * 老版本获取基站信息
	 * @param ctx_box_conf_get
	 */
	public void box_conf_get(final mcld_ctx_box_conf_get ctx_box_conf_get){
		final mcld_ret_box_conf_get ret_box_conf_get = new mcld_ret_box_conf_get();
		final Message retMessage = ctx_box_conf_get.handler.obtainMessage();

		Handler handlerBoxConfGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_box_conf_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_box_conf_get.result == null && ret_send_msg.obj!= null) {
					JSONObject confObject = jsonObject.optJSONObject("conf");
					// conf is optional; connect is read from the top level either way.
					if(confObject != null){
						ret_box_conf_get.enable = confObject.optInt("enable");
						ret_box_conf_get.username = confObject.optString("username");
						ret_box_conf_get.password = confObject.optString("password");
					}
					
					ret_box_conf_get.connect= jsonObject.optInt("connect");
				}
				retMessage.obj = ret_box_conf_get;
				retMessage.sendToTarget();
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_box_conf_get.sn + "'}}";
		
		sendMsg("ccm_box_conf_get", msgJson, handlerBoxConfGetAck);
		
	}
	
	/**
	 * 创建获取（分组）MMQ
	 * @param ctx_mmq_create
	 */
	public void mmq_create(final mcld_ctx_mmq_create ctx_mmq_create){
		final mcld_ret_mmq_create ret_mmq_create = new mcld_ret_mmq_create();
		final Message retMessage = ctx_mmq_create.handler.obtainMessage();

		Handler mHandlerMmqCreateAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_mmq_create.result = errAdjust(ret_send_msg);
				// On success the new qid is saved to the qid preference, which msg_watch reads,
				// and ccm_subscribe is sent with that qid; the caller's reply comes from the
				// subscribe step.
				if (ret_mmq_create.result == null && ret_send_msg.obj != null) {
					JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
					Handler mHandlerCcmSubscribeAck = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
							// The subscribe result replaces the create result in the single reply.
							ret_mmq_create.result = errAdjust(ret_send_msg);
							retMessage.obj = ret_mmq_create;
							retMessage.sendToTarget();
						}
					};
					if (jsonObject!= null) {
						String mQid = jsonObject.optString("qid");
						SharedPrefsUtils.setParam(mApp, "qid", mQid);
						mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
						ctx_send_msg.msg_type = "ccm_subscribe";
						ctx_send_msg.msg_json = "{sess:{nid:'" + getNidBaseSid() + "'}"+"}";
						ctx_send_msg.handler = mHandlerCcmSubscribeAck;
						ctx_send_msg.qid = mQid;
						// send_msg is called directly, bypassing sendMsg, so a session error on
						// subscribe does not lead to another sign-in.
						send_msg(ctx_send_msg);
					}
				}else {
					retMessage.obj = ret_mmq_create;
					retMessage.sendToTarget();
				}
			}
		};
		
		String msgJson = "{" + "timeout:" +60000 +  "}";
		
		sendMsg("mmq_create", msgJson, mHandlerMmqCreateAck);
		
	}
	
	/**
	 * 获取信息过滤
	 * @param ctx_notification_get
	 */
	public void notification_get(final mcld_ctx_notification_get ctx_notification_get){
		final mcld_ret_notification_get ret_notification_get = new mcld_ret_notification_get();
		final Message retMessage = ctx_notification_get.handler.obtainMessage();

		Handler handlerNotificationGetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_notification_get.result = errAdjust(ret_send_msg);
				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
				if (ret_notification_get.result == null && ret_send_msg.obj != null) {
					// pub_filter is read as text and matched by substring, e.g.
					// "{type:[alert,record]}" sets alert and record and leaves snapshot false; a
					// missing key yields empty text and all three false.
					String typesArray = jsonObject.optString("pub_filter");
					MLog.e(typesArray);
					if(typesArray != null){
						ret_notification_get.cls_notify_pub_filter = new mcld_cls_notify_pub_filter();
						ret_notification_get.cls_notify_pub_filter.record = typesArray.contains("record");
						ret_notification_get.cls_notify_pub_filter.alert = typesArray.contains("alert");
						ret_notification_get.cls_notify_pub_filter.snapshot = typesArray.contains("snapshot");
					}
				}
				
				retMessage.obj = ret_notification_get;
				retMessage.sendToTarget();
				
			}
		};
		
		String msgJson = "{sess:{nid:'" + getNidBaseSid() + "', sn:'" + ctx_notification_get.sn + "'}}";

		sendMsg("ccm_msg_filter_get", msgJson, handlerNotificationGetAck);
		
	}
	
	/**
	 * 设置信息过滤
	 * @param ctx_notification_set
	 */
	public void notification_set(final mcld_ctx_notification_set ctx_notification_set){
		final mcld_ret_notification_set ret_notification_set = new mcld_ret_notification_set();
		final Message retMessage = ctx_notification_set.handler.obtainMessage();

		Handler handlerNotificationSetAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				ret_notification_set.result = errAdjust(ret_send_msg);
				
				retMessage.obj = ret_notification_set;
				retMessage.sendToTarget();
			}
		};
		List<String> typeList = new ArrayList<String>();
		String typeString="";
		if(ctx_notification_set.cls_notify_pub_filter.alert )
			typeList.add("alert");
		if(ctx_notification_set.cls_notify_pub_filter.record )
			typeList.add("record");
		if(ctx_notification_set.cls_notify_pub_filter.snapshot )
			typeList.add("snapshot");
		
		// Types are joined with commas in the order alert, record, snapshot, e.g. alert and
		// snapshot give "alert,snapshot", and none gives an empty list.
		if(typeList.size()>0){
			typeString=typeList.get(0);
		}
		for(int i=1;i<typeList.size();i++){
			typeString+=","+typeList.get(i);  
		}
		
		// Both filters are sent as strings that hold a {type:[...]} object; gen_filter is always
		// empty.
		String msgJson = "{sess:{nid:" + getNidBaseSid()+ ", sn:" + ctx_notification_set.sn + "},"
				+ "gen_filter:'{type:[]}'," 
				+ "pub_filter:'{type:[" + typeString + "]}'"
				+ "}";
		
		sendMsg("ccm_msg_filter_set", msgJson, handlerNotificationSetAck);
	}
	
	/**
	 * 加密账户密码
	 * @param passwd 原始密码
	 * @return 加密后的密码
	 */
	public String passwd_encrypt(String passwd) {
		// Returns null when passwd is null or no share_key is stored; otherwise the password's
		// ISO-8859-1 bytes go through md5_ex_encrypt and then mdes_enc_hex with the share_key
		// bytes.
		String passMd5Des = null;
		if (passwd != null) {
			String share_key = (String)SharedPrefsUtils.getParam(mApp, "share_key");
			if (share_key.length() > 0) {
				// 新密码MD5加密
				byte[] passByte = null;
				try {
					// Characters above U+00FF cannot be encoded in ISO-8859-1 and are replaced by
					// '?' before the bytes are processed.
					passByte = passwd.getBytes("ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byte[] passMd5Byte;
				passMd5Byte = mMEncrypt.md5_ex_encrypt(passByte);
				// share_key.getBytes() uses the platform default charset.
				passMd5Des = mMEncrypt.mdes_enc_hex(passMd5Byte,share_key.getBytes());
			}
		}
		return passMd5Des;
	}
	
	/**
	 * 缓存相关方法（TODO）
	 * @param key
	 * @return
	 */
	public Object pack_load(String key){
		return null;
	}
	
	/**
	 * 保存到缓存（TODO）
	 * @param key
	 * @param value
	 */
	public void pack_save(String key, Object value) {
	}
	
	/**
	 * 发送消息
	 * @param ctx
	 */
	public void send_msg(mcld_ctx_send_msg ctx) {
		// Direct transport call with no re-login or resend; sendMsg is the wrapped path that the
		// request methods use.
		mMcldCallSendMsg.sendMsg(ctx);
	}

	/**
	 * 获取背NID（用于登记）
	 * @return
	 */
	public String getNidBaseLid() {
		// Shares mSeq with getNidBaseSid, so both kinds of nid draw from one sequence; unlike
		// getNidBaseSid, this does not check mShareKey.
		return mMEncrypt.nid_encode_by_lid(mShareKey, mLid,
				++mSeq);
	}

	/**
	 * 获取背NID(SID)
	 * @return
	 */
	public String getNidBaseSid() {
		if (mShareKey == null) {
			return null;
		}
		// mSeq advances on every call, so each request embeds the nid it took, and chained steps
		// take a new one each.
		return mMEncrypt.nid_encode(mShareKey, mSid, ++mSeq);

	}

	/**
	 * 取消请求
	 * @param ctx
	 */
	public void req_cancel(mcld_ctx ctx) {
		if(ctx == null)
		{
			return;
		}
		// Only the flag is set; the request keeps running, and handlers that check isCancelled
		// drop the reply, so ctx.handler receives nothing. Acks without that check, such as
		// ptz_ctrl, msg_watch and the mask, cruise, segment and box handlers, still reply.
		ctx.isCancelled = true;
	}

	/**
	 * 发消息(封装)
	 * @param msgType
	 * @param msgJson
	 * @param handler
	 */
	private void sendMsg(final String msgType, final String msgJson, Handler handler) {
		// The caller's Message is taken here and filled with whatever the inner chain finally
		// reports, either the first reply or the resent one.
		final Message retMessage = handler.obtainMessage();

		Handler handleSendMsgAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Removing the entry when the reply is delivered keeps mReloginCounts from growing
				// with finished requests.
				mReloginCounts.remove(this.hashCode());
				retMessage.obj = msg.obj;
				retMessage.sendToTarget();
			}
		};
		// Registers this request with 0 re-logins used, keyed by the wrapper handler that _sendMsg
		// reuses across resends, so a resend sees the raised count.
		mReloginCounts.put(handleSendMsgAck.hashCode(), 0);
		_sendMsg(msgType, msgJson, handleSendMsgAck);
	}

	private void _sendMsg(final String msgType, final String msgJson, final Handler handler) {
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		// A new Message for each attempt: every _sendMsg call, resends included, sends its own
		// Message to the same wrapper handler at most once.
		final Message retMessage = handler.obtainMessage();

		// after re-login and queue re-creation, resend with a fresh nid
		final Handler handleMmqCreateAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_mmq_create ret_mmq_create = (mcld_ret_mmq_create) msg.obj;
				// If the queue cannot be recreated, the caller gets the original session error,
				// because retMessage.obj was set when that reply arrived.
				if (ret_mmq_create.result != null) {
					retMessage.sendToTarget();
				} else {
					try {
						// org.json's tokenizer accepts the single-quoted, unquoted-key text the
						// builders produce; the nid is replaced in sess or at the top level, and
						// the object is re-serialised as standard JSON before resending.
						JSONObject json = new JSONObject(msgJson);
						if (json.has("sess")) {
							json.put("sess",
									json.optJSONObject("sess").put("nid",getNidBaseSid()));
						} else if (json.has("nid")) {
							json.put("nid", getNidBaseSid());
						}
						// Resends with the same wrapper handler, whose count is now 1, so a second
						// session error is passed straight to the caller.
						_sendMsg(msgType, json.toString(), handler);
					} catch (JSONException e) {
						e.printStackTrace();
						retMessage.sendToTarget();
					}
				}
			}
		};

		// 发送消息结构
		Handler handleSendMsgAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
				String result = errAdjust(ret_send_msg);
				// Set before the branch so every failure path below reports this reply.
				retMessage.obj = ret_send_msg;
				// Only these five errors trigger a re-login; any other result, success included,
				// is passed on unchanged.
				if (result != null && (result.equals(err_sid_invalid)
						|| result.equals(err_sess_invalid)
						|| result.equals(err_nid_invalid)
						|| result.equals(err_lid_invalid)
						|| result.equals(err_qid_invalid))) {
					Integer counts = mReloginCounts.get(handler.hashCode());
					// A count other than 0, or no entry for this handler, means the one allowed
					// re-login is used up, so the error is returned.
					if (counts != null && counts == 0) {
						mReloginCounts.put(handler.hashCode(), counts + 1);
						// mmq_pick uses up the re-login allowance but returns the error at once
						// without signing in.
						if (msgType.equals("mmq_pick")) {
							retMessage.sendToTarget();
							return;
						}

						mcld_ctx_sign_in ctx_sign_in = new mcld_ctx_sign_in();
						// Credentials, server and encrypted flag are re-read from preferences;
						// sign_in runs first, then mmq_create recreates the message queue, and
						// only then is the original request resent.
						ctx_sign_in.user = (String) SharedPrefsUtils.getParam(mApp, "user");
						ctx_sign_in.passwd = (String) SharedPrefsUtils.getParam(mApp, "pass");
						ctx_sign_in.srv = (String) SharedPrefsUtils.getParam(mApp, "server");
						ctx_sign_in.is_encrypted = (Integer) SharedPrefsUtils.getParam(mApp, "encrypted");

						Handler handleReSigninAck = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								mcld_ret_sign_in ret_sign_in = (mcld_ret_sign_in) msg.obj;
								if (ret_sign_in != null && ret_sign_in.result == null) {
									mcld_ctx_mmq_create ctx_mmq_create = new mcld_ctx_mmq_create();
									ctx_mmq_create.handler = handleMmqCreateAck;
									// mmq_create goes through sendMsg itself, so it carries its
									// own re-login count.
									mcld_agent.this.mmq_create(ctx_mmq_create);
								} else {
									retMessage.sendToTarget();
								}
							}
						};
						ctx_sign_in.handler = handleReSigninAck;
						mcld_agent.this.sign_in(ctx_sign_in);
						return;
					}
				}
				retMessage.sendToTarget();
			}
		};

		// For mmq_pick, both transport timeouts on the send context are set to 0.
		if (msgType.equals("mmq_pick")) {
			ctx_send_msg.timeout_connect = 0;
			ctx_send_msg.timeout_socket = 0;
		}

		ctx_send_msg.msg_type = msgType;
		ctx_send_msg.msg_json = msgJson;
		ctx_send_msg.handler = handleSendMsgAck;
		send_msg(ctx_send_msg);
	}

	/**
	 * 返回接口解析
	 * @param ret_send_msg
	 * @return
	 */
	private String errAdjust(mcld_ret_send_msg ret_send_msg) {
		String result = null;
		if (ret_send_msg == null)
			MLog.e("ret_send_msg is null");
		// Order of precedence: a transport-level result first, then the reply's result field, then
		// ret.reason, then ret.code; e.g. {ret:{reason:'',code:'x'}} yields x.
		if (ret_send_msg.result != null) {
			MLog.e("ret_send_msg return: " + ret_send_msg.result);
			result = ret_send_msg.result;
		} else {
			JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
			if (jsonObject != null) {
				if (jsonObject.has("result")) {
					result = jsonObject.optString("result");
				} else if (jsonObject.has("ret")) {
					JSONObject ret = jsonObject.optJSONObject("ret");
					String reason = ret.optString("reason");
					String code = ret.optString("code");
					if (reason.length() > 0) {
						result = reason;
					} else if (code.length() > 0) {
						result = code;
					}
				}
			}
		}

		// An empty string counts as success and becomes null; any other text is passed through
		// AgentUtils.err_adjust, and that output is what _sendMsg compares with the err_
		// constants.
		if (result != null && result.length() > 0) {
			result = AgentUtils.err_adjust(result);
		} else {
			result = null;
		}
		return result;
	}
}
