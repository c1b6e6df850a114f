/*
 * Sends a typed JSON message to a server as an HTTP GET on a pool thread and posts the outcome to
 * the caller's Handler. sendMsg fills in defaults and converts the type and body through
 * mAgent.mMEncrypt using mSpv. It flattens the body into query parameters with jsonToUrl, checks
 * connectivity, then submits a task that executes the request, unwraps the parenthesised reply,
 * decodes its data and calls sendRet. mRequestList is shared by sendMsg, the pool threads and
 * cancelRequest; a context flagged by cancelRequest has every later result dropped in sendRet. The
 * static helpers read error codes from reply JSON.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.fenletro.util.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 异步请求类
public class McldCallSendMsg {
	/**
	 * Supplies the app Context, the message converter and shared sign-in state.
	 */
	mcld_agent mAgent = null;
	/**
	 * Incremented before each request is built, so the first request sends hfrom_handle=2.
	 */
	public Integer mFromHandle = Integer.valueOf(1);	// 有符号型！！！
	/**
	 * Version passed to both outgoing conversions; McldCallSignIn sets it to 1 or 0 from the
	 * device reply.
	 */
	public int mSpv;
	public String mHostDefault = "203.0.113.10:7080";
	/**
	 * Path segment used when a context has no destination of its own.
	 */
	public String mToDefault = "ccm";
	
	private ExecutorService mExecutorService;
	/**
	 * Holds only the most recently submitted task, so cancelRequest can interrupt just that one.
	 */
	private Future<?> mFuture;
	
	/**
	 * Contexts still awaiting a reply; a context leaves the list when its body has been read or
	 * when cancelRequest clears the list.
	 */
	private List<mcld_ctx_send_msg> mRequestList;
	
	public McldCallSendMsg(mcld_agent mgr) {
		mAgent = mgr;

		// This is a thread pool object.
		mExecutorService = Executors.newFixedThreadPool(5);
		
		// The wrapper makes single adds and removes atomic across pool threads, but iteration
		// still needs the explicit lock taken in cancelRequest.
		mRequestList = Collections.synchronizedList(new ArrayList<mcld_ctx_send_msg>());
	}
	
	/**
	 * The context is tracked before conversion starts, so a cancel issued at any later point flags
	 * it. Every outcome, success or error, reaches ctx.handler as a message.
	 */
	public void sendMsg(mcld_ctx_send_msg ctx) {
		mRequestList.add(ctx);
		if(ctx.host==null) {
			// Falls back to the "server" preference, which McldCallSignIn writes before signing
			// in.
			ctx.host = (String)SharedPrefsUtils.getParam(mAgent.mApp, "server");
		}
		if(ctx.to==null) ctx.to = mToDefault;
		// -1 marks an unset timeout; the defaults are 50 s to connect and 60 s per socket read.
		if(ctx.timeout_connect==-1) ctx.timeout_connect = 50000;
		if(ctx.timeout_socket==-1) ctx.timeout_socket = 60000;
		
		URI uri;
		try {
			// A null or empty result from either conversion ends the request with err.system
			// before any network use.
			String dstMsgType = mAgent.mMEncrypt.msg_convert_type(ctx.msg_type, mSpv);
			String dstMsgJson = mAgent.mMEncrypt.msg_convert_json(ctx.msg_type, ctx.msg_json, mSpv);
			if((dstMsgType==null) || (dstMsgJson==null) || (dstMsgType.length()==0) || (dstMsgJson.length()==0)) {
				MLog.e("msg_convert_json fail");
				sendRetErr(ctx, "err.system");
				return;
			}
			// parameters
			mFromHandle++;
			List <NameValuePair> qparams = new ArrayList <NameValuePair>();
			qparams.add(new BasicNameValuePair("hfrom_handle", ""+mFromHandle));
			if(ctx.qid!=null)  qparams.add(new BasicNameValuePair("hqid", ctx.qid));
			// Flattened body parameters follow hfrom_handle and hqid. With to "ccm" and type "x"
			// the URI path becomes /ccm/x.js, and port -1 leaves the port out.
			jsonToUrl(qparams, new JSONObject(dstMsgJson), "");
			// Make URI
			uri = URIUtils.createURI("http", ctx.host, -1, "/"+ctx.to+"/"+dstMsgType+".js", URLEncodedUtils.format(qparams, "UTF-8"), null);
		} catch (JSONException e) {
			MLog.e("JSONException");
			e.printStackTrace();
			sendRetErr(ctx, "err.system");
			return;
		} catch (URISyntaxException e) {
			MLog.e("URISyntaxException");
			e.printStackTrace();
			sendRetErr(ctx, "err.system");
			return;
		}
MLog.i("URI", "URI--->"+uri.getPath());
		// Built on the calling thread and captured by the task.
		final HttpGet httpget = new HttpGet(uri);
		
		// Network is OK?
		ConnectivityManager connManager = (ConnectivityManager) mAgent.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connManager.getActiveNetworkInfo();
		// Without an active network no task is submitted and err.network is posted at once.
		if(network != null && network.isAvailable()) {
			mFuture = mExecutorService.submit(new Runnable() {
				ClientConnectionManager connectionManager;
				@Override
				public void run() {
					// Each task uses its own client, whose connection manager is shut down on
					// every exit path.
					HttpClient httpClient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), ctx.timeout_connect);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), ctx.timeout_socket);
					connectionManager = httpClient.getConnectionManager();
					HttpResponse response;
					try {
						response = httpClient.execute(httpget);
					} catch (ClientProtocolException e) {
						connectionManager.shutdown();
MLog.i("ClientProtocolException<---");
						e.printStackTrace();
						sendRetErr(ctx, "err.system");
						return;
					} catch (IOException e) {
						connectionManager.shutdown();
MLog.i("IOException<---");
						e.printStackTrace();
						// Any I/O failure during execute, timeouts included, is reported as
						// err.timeout rather than err.system.
						sendRetErr(ctx, "err.timeout");
						return;
					} 

					// Catches an interrupt from cancelRequest's cancel(true) before the body is
					// read; no message is posted then.
					if(Thread.currentThread().isInterrupted()) {
						connectionManager.shutdown();
MLog.i("Thread interrupted");
						return;
					}
					BufferedReader bufferedReader = null;
					StringBuilder content = new StringBuilder();
					
					try {
						bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						String singleLine;
						// readLine strips line breaks, so the body is joined into one line.
						while ((singleLine = bufferedReader.readLine()) != null) {
							content.append(singleLine);
						}
					} catch (IllegalStateException e) {
						MLog.e("IllegalStateException");
						e.printStackTrace();
						sendRetErr(ctx, "err.system");
						return;
					} catch (IOException e) {
						MLog.e("IOException");
						e.printStackTrace();
						sendRetErr(ctx, "err.system");
						return;
					} finally {
						try {
							if (bufferedReader != null) bufferedReader.close();
							// Runs in finally, so the connection is released after read errors
							// too.
							connectionManager.shutdown();
						} catch (IOException e) {
							MLog.e("IOException");
							e.printStackTrace();
						}
					}
					
					// A cancelled context has already been removed by cancelRequest, so the task
					// ends silently.
					if(ctx.isCancelled) {
						return;
					}
					else {
						mRequestList.remove(ctx);
					}
					
					String stringAck = content.toString();
					// The reply must be a JSON object wrapped in parentheses. For "f({})",
					// firstStart=1 and lastEnd=4; 4 > 3, with '{' at 2 and '}' at 3, so "{}" is
					// extracted.
					int firstStart = stringAck.indexOf('(');
					int lastEnd = stringAck.lastIndexOf(')');
					if (lastEnd <= (firstStart + 2)
							|| stringAck.charAt(firstStart + 1) != '{'
							|| stringAck.charAt(lastEnd - 1) != '}') {
						MLog.e("invalid response");
						sendRetErr(ctx, "err.system");
						return;
					}
					String jsonStringAck = stringAck.substring(firstStart + 1, lastEnd);
					
					// send ret
					try {
						JSONObject jsonObject = new JSONObject(jsonStringAck);
						String iType = jsonObject.optString("type");
						JSONObject jsonOrgData = jsonObject.optJSONObject("data");
						if (iType == null || jsonOrgData == null) {
							MLog.e("fail when optJSONObject");
							sendRetErr(ctx, "err.system");
							return;
						}
						// Reply data is always decoded with version 1, whatever mSpv is.
						String iStringNewData = mAgent.mMEncrypt.msg_convert_json(iType, jsonOrgData.toString(), 1);
						if (iStringNewData == null || iStringNewData.length() == 0) {
							MLog.e("fail when msg_convert_json");
							sendRetErr(ctx, "err.system");
							return;
						}
						JSONObject jsonData = new JSONObject(iStringNewData);
						MLog.i("Result", jsonData.toString());
						// A second interrupt check, so a cancel that lands during decoding posts
						// nothing.
						if(Thread.currentThread().isInterrupted()) {
							return;
						}
						// Success is signalled by a null result, with the decoded JSON as obj.
						sendRet(ctx, null, jsonData);
						return;
					} catch(Exception e) {
						e.printStackTrace();
						sendRetErr(ctx, "err.system");
						return;
					}
				}
			});
			// Future do not waiting for result
		}
		else {
			sendRetErr(ctx, "err.network");
		}
	}
	
	public void cancelRequest() {
		// Only the last Future is interrupted; other running tasks continue, but their flagged
		// contexts make sendRet drop their results.
		if (mFuture != null) mFuture.cancel(true);
		// The list's iterator is not synchronized by the wrapper, so the list's own lock guards
		// the loop.
		synchronized (mRequestList) {
			Iterator<mcld_ctx_send_msg> iterator = mRequestList.iterator();
			while (iterator.hasNext()) {
				mcld_ctx_send_msg item = iterator.next();
				item.isCancelled = true;
				iterator.remove();
			}
		}
		MLog.i(String.valueOf(mRequestList.size()));
	}
	
	/**
	 * Called from the submitting thread or a pool thread; the Handler delivers the message on its
	 * own looper. A non-null result is an error code and obj is then null.
	 */
	private void sendRet(mcld_ctx_send_msg ctx, String result, Object obj) {
		if(ctx==null || ctx.isCancelled) return;
		mcld_ret_send_msg ret = new mcld_ret_send_msg();
        ret.refer = ctx.refer;
        ret.result = result;
        ret.obj = obj;
        // Send message
        Message msg = ctx.handler.obtainMessage();
        msg.obj = ret;
        msg.sendToTarget();
	}

	private void sendRetErr(mcld_ctx_send_msg ctx, String result) {
		sendRet(ctx, result, null);
	}
	
	// Flatten JSON into URL parameters: nested keys are joined with '_' (top level prefixed with 'd'),
	// an array adds a '__x_countz_' entry with its length, a nested object adds a '1' marker entry.
	public void jsonToUrl(List <NameValuePair> qparams, Object obj, String path) {
		// Example: {"a":1,"b":{"c":2},"e":[5,6]} gives da=1, db=1, db_c=2, de__x_countz_=2, de=5,
		// de_1=6. Element 0 reuses the array's own path, and arrays add no "1" marker. Key order
		// follows JSONObject.keys().
		if (obj instanceof JSONArray) {
			JSONArray valueJSONArray = (JSONArray) obj;

			qparams.add(new BasicNameValuePair(path+"__x_countz_", ""+valueJSONArray.length()) );
			for (int ii = 0; ii < valueJSONArray.length(); ii++) {
				String n_path;
				n_path = path+(ii==0?"":(""+(path.length()==0?"d":"_") +ii ) );
				
				if (valueJSONArray.opt(ii) instanceof JSONObject) {
					qparams.add(new BasicNameValuePair(n_path, "1"));
					jsonToUrl(qparams, valueJSONArray.opt(ii), n_path);
				} else {
					qparams.add(new BasicNameValuePair(n_path, valueJSONArray.opt(ii).toString()));
				}
			}
		} 
		else {
			JSONObject valueJSONObject = (JSONObject) obj;
			
			Iterator<String> iter = valueJSONObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = valueJSONObject.opt(key);
				String n_path;
				n_path = path + (path.length()>0?"_":"d") + key;
				
				if (value instanceof JSONArray) {
					jsonToUrl(qparams, value, n_path);
				} else if (value instanceof JSONObject) {
					qparams.add(new BasicNameValuePair(n_path, "1"));
					jsonToUrl(qparams, value, n_path);
				} else {
					qparams.add(new BasicNameValuePair(n_path, value.toString()));
				}
			}
		}
	}
	
	/**
	 * With a "ret" object, "code" is returned only for the two listed codes; otherwise "sub" is
	 * returned. Without "ret", "result" is used. For example, {"ret":{"code":"x","sub":"y"}} gives
	 * "y", and missing keys give "".
	 */
	public static String getErrorString(JSONObject jsonData) {
		String errorCode;
		if (jsonData.has("ret")) {
			JSONObject resultJsonObject = jsonData.optJSONObject("ret");
			errorCode = resultJsonObject.optString("code");
			if (!("subdev.exceed.user"
					.equalsIgnoreCase(errorCode) || "accounts.pass.invalid"
						.equalsIgnoreCase(errorCode))) {
				errorCode = resultJsonObject.optString("sub");
			}

		} else {
			errorCode = jsonData.optString("result");
		}
		return errorCode;
	}

	/**
	 * 返回true表示错误码是无效的sid/nid/lid或会话错误
	 * 
	 * @param errorCode
	 * @return
	 */
	public static boolean handleIdError(String errorCode) {
		// Both the dotted and the spaced forms match, ignoring case; a null code matches none and
		// yields false.
		if ("accounts.sid.invalid"
				.equalsIgnoreCase(errorCode)
				|| "invalid sid"
						.equalsIgnoreCase(errorCode)
				|| "accounts.nid.invalid"
						.equalsIgnoreCase(errorCode)
				|| "invalid nid"
						.equalsIgnoreCase(errorCode)
				|| "accounts.lid.invalid"
						.equalsIgnoreCase(errorCode)
				|| "invalid lid"
						.equalsIgnoreCase(errorCode)
				|| "ccms.session.invalid"
						.equalsIgnoreCase(errorCode)
				|| "InvalidSession".equalsIgnoreCase(errorCode)) {
			return true;
		}
		return false;
	}
}
