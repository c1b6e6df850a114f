/*
 * Finds a signal server address for the agent and reports it once to the caller's handler as an
 * mcld_ret_send_msg, with the address in obj on success or an error code in result. The
 * constructor answers at once for a camera hotspot or a stored address. Otherwise querySch walks a
 * state machine, sending one request at a time: cached gateway pairs, then primary table entries,
 * then public ping sites, then secondary entries. Each reply lands in mHandlerCmipcgwGetAck or
 * mPingHandler, which call querySch again, so mServerQueryState and mServer_index act as the
 * shared cursor. Successful replies also refresh the gateway lists and server values kept in
 * shared preferences.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenletro.util.MLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class McldCallGetServer{
	/**
	 * Values for the okOrNot argument of sendRet; they only choose whether the text is placed in
	 * obj or in result.
	 */
	private static final int GET_SERVER_ERROR = 0;
	private static final int GET_SERVER_SUCCESS = 1;

		public static final String PRIME = "791658605174853458830696113306796803";
		public static final String ROOT = "5";
		
		/**
		 * Query states, which double as table entry types. State and entries are compared with ==,
		 * which compares Integer references. That works because the table and every assignment of
		 * mServerQueryState in this class use these same constant objects, so any new state must
		 * reuse them rather than build fresh Integer values.
		 */
		public static final Integer MCC_SERVER_TYPE_CACHE = 1;
		public static final Integer MCC_SERVER_TYPE_PRI = 2;
		public static final Integer MCC_SERVER_TYPE_PING = 3;
		public static final Integer MCC_SERVER_TYPE_SEC = 4;
		
		// element 0 - server url ; element 1 - server type
		private Object mEntryServer[][] = {
				/************************************
				 * 主用主控服务器IP
				 * 可以配置多个
				 */
				{"http://203.0.113.1:7080/cmipcgw", MCC_SERVER_TYPE_PRI},
				{"http://203.0.113.2:7080/cmipcgw", MCC_SERVER_TYPE_PRI},
				{"http://203.0.113.3:7080/cmipcgw", MCC_SERVER_TYPE_PRI},
				{"http://203.0.113.4:7080/cmipcgw", MCC_SERVER_TYPE_PRI},

				/************************************
				 * 备用主控服务器，当所有主用主控无法连通且网络可用时使用
				 */
				{"http://s0.gateway.example:7080/cmipcgw", MCC_SERVER_TYPE_SEC},

				/***********************************
				 *  测试网络是否连通
				 * 
				 */
				{"http://www.google.com", MCC_SERVER_TYPE_PING},
				{"http://www.microsoft.com", MCC_SERVER_TYPE_PING},
				{"http://www.apple.com", MCC_SERVER_TYPE_PING},
				{"http://www.yahoo.com", MCC_SERVER_TYPE_PING},
		};
		/**
		 * Starting at CACHE means the first querySch tries the gateway pairs saved from an earlier
		 * successful reply.
		 */
		public Integer mServerQueryState = MCC_SERVER_TYPE_CACHE;
		/**
		 * Cursor into whichever list the current state walks. Every state change resets it to 0,
		 * and each attempted entry advances it before its request goes out, so a retry resumes at
		 * the next entry.
		 */
		private int mServer_index = 0;
		private String mCurrentServerUrl = null;
		private String mCurrentServerTo = null;
		
		private mcld_agent mAgent = null;
		private String mUser = null;
		private Handler mHandler = null;
		private Context mContext = null;

		private boolean mForReserve = false; // if use cache ip,it is true and will refresh the ip
		
		 /**
		  * A single thread, so pings run one after another off the calling thread. Once shut down
		  * it rejects further submissions.
		  */
		 private ExecutorService pingThreadPool = Executors.newSingleThreadExecutor();
		
		/**
		 * Built with the no-argument constructor, so it runs on the Looper of the thread that
		 * created this object, which therefore must have one.
		 */
		Handler mHandlerCmipcgwGetAck = new Handler() {
	    	public void handleMessage(Message msg) {
	    		mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg)msg.obj;
	    		
	    		if (ret_send_msg.result != null) {
	    			// Only a timeout is retryable: querySch moves to the next candidate, while any
	    			// other error code ends the walk.
	    			if (ret_send_msg.result.equals("err.timeout")) {
	    				querySch();
	    			} else {
		    			// In reserve mode the caller already received an address from the
		    			// constructor, so the error is not reported a second time.
		    			if (!mForReserve)
		    				sendRet(ret_send_msg.result, GET_SERVER_ERROR);
	    			}
	    		}
	    		else {
	    			if(msg.obj != null){
	    				JSONObject jsonObject = (JSONObject) ret_send_msg.obj;
	    				// getServer also rewrites the cached gateway lists as a side effect.
	    				mServer = getServer( jsonObject);
	    				// The stored server is filled only when empty, but the signal cache always
	    				// takes the new value. On a later run, equal values send the constructor
	    				// into reserve mode, while differing values make it return the stored one
	    				// without querying.
	    				if(((String)SharedPrefsUtils.getParam(mContext, "server")).equals("")){
	             		   SharedPrefsUtils.setParam(mContext, "server", mServer );
	    				}
	    				SharedPrefsUtils.setParam(mContext, "signal_server_cache", mServer );
	    				if (!mForReserve)
	    					sendRet(mServer, GET_SERVER_SUCCESS);
	                     }
	    		}
	    	} 
	    };
	    
	    /**
	     * Parallel arrays: index i of each forms one host/target pair, so both must have the same
	     * length for the CACHE state to stay in bounds.
	     */
	    private String[] mCacheUrlArray;
	    private String[] mCacheToArray;
	    
	    
	    /**
	     * obj is "ok" for HTTP 200, the status code as text for any other status, or "timeout"
	     * after any exception. msg.what is not read here.
	     */
	    Handler mPingHandler = new Handler(){
	    	public void handleMessage(Message msg){
	    		if("ok".equals(msg.obj.toString())){
	    			// One reachable public site shows that the network works, so pinging stops and
	    			// the secondary entries are tried from the start of the table.
	    			pingThreadPool.shutdown();
	    			mServerQueryState = MCC_SERVER_TYPE_SEC;
	    			mServer_index =0;
	    				querySch();
	    			
	    		}else{
	    				// A failed site moves on to the next ping entry; when none remain,
	    				// querySch reports err.network.
	    				querySch();
	    			
	    		}
	    	
	    	}
	    };
	
	/**
	 * Resolves synchronously where it can, otherwise starts the asynchronous walk. A result may be
	 * posted before the constructor returns.
	 */
	public McldCallGetServer(mcld_ctx_send_msg ctx_send_msg){
		mAgent = (mcld_agent)ctx_send_msg.refer;

		mHandler = ctx_send_msg.handler;
		mContext = mAgent.mApp;
		
		//启动流程，如果连接的是IPC热点，使用默认地址
		String mdhcp_ipc_ap_default_ip = "192.168.188.254" ;
		// Hotspot shortcut: if Wi-Fi is connected, the network name starts with ipc or IPC, and
		// the local address has the prefix checked below, the fixed default address is stored and
		// reported with no server query.
		if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
			ConnectivityManager iConnManager=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo iNetworkInfo=iConnManager.getActiveNetworkInfo();  

			if (iNetworkInfo != null && iNetworkInfo.isConnected() && iNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager iWifiManager=(WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo iWifiInfo = iWifiManager.getConnectionInfo(); 
				String iWifiName = iWifiInfo.getSSID();  

				// Android wraps text SSIDs in double quotes, so both ends are trimmed to let the
				// prefix test see the bare name.
				if (iWifiName.startsWith("\"")) iWifiName = iWifiName.substring(1, iWifiName.length()-1);  
				String iWifiIp = McldCallGetServer.intToIp(iWifiInfo.getIpAddress()); 
				if(iWifiName != null && iWifiIp != null &&iWifiIp.startsWith("192.168") && (iWifiName.startsWith("ipc") || iWifiName.startsWith("IPC"))){
					mServer = mdhcp_ipc_ap_default_ip;
					SharedPrefsUtils.setParam(mContext, "server", mServer );
					sendRet(mServer, GET_SERVER_SUCCESS);
					return ;
				}
			}
		}
		// A stored address that differs from the signal cache is returned at once, with no query.
		mServer = (String)SharedPrefsUtils.getParam(mContext, "server");
		//外网流程
		if(mServer != null && !mServer.equals("")) {
			if (!mServer.equals(SharedPrefsUtils.getParam(mContext, "signal_server_cache"))) {
				sendRet(mServer, GET_SERVER_SUCCESS);
				return ;
			}
		}
		// A stored value equal to the cache is reported now, and mForReserve makes the rest of the
		// walk only refresh preferences. For example, both holding the same host gives one success
		// message followed by a silent background query.
		if(!mServer.equals("")){
			sendRet(mServer, GET_SERVER_SUCCESS);
			mForReserve = true;
		}
		
        //读取cache,更新mcache
        String mServerCache = (String)SharedPrefsUtils.getParam(mAgent.mApp, "new_mipcgw_server_url");
        String mToCache = (String)SharedPrefsUtils.getParam(mAgent.mApp, "new_mipcgw_server_to");
		// getServer writes both lists together, comma-joined with a trailing comma, so their
		// entries line up by position.
		if (mServerCache != null && mServerCache.length() > 0) {
			mCacheUrlArray = AgentUtils.getSubStringArray(mServerCache, ",");
			mCacheToArray = AgentUtils.getSubStringArray(mToCache, ",");
		}
        // Starts in the CACHE state; each later step is driven by a handler reply.
        querySch();
	}

	/**
	 * Advances the search by one step. It either sends to the next entry of the current state, or
	 * moves to the next state and recurses. The order is CACHE, PRI, PING, and SEC only after a
	 * ping succeeds.
	 */
	public void querySch() {
		if (mServerQueryState == MCC_SERVER_TYPE_CACHE) {
			// With no cache, or once every cached pair has been tried, the walk moves on to the
			// table's primary entries.
			if ((mCacheUrlArray != null) && (mServer_index < mCacheUrlArray.length)) {
				mCurrentServerUrl = mCacheUrlArray[mServer_index];
				mCurrentServerTo = mCacheToArray[mServer_index];
				mServer_index++;

				sendMsg(mCurrentServerUrl, mCurrentServerTo, "{client:{mode:user, id: '" + mUser + "'}}", mHandlerCmipcgwGetAck);
			} else {
				mServerQueryState = MCC_SERVER_TYPE_PRI;
				mServer_index = 0;
				
				querySch();
			}
		} else if (mServerQueryState == MCC_SERVER_TYPE_PRI) {
			UrlParseResult iUrlParseResult;
			// Entries of other types are skipped. The index is bumped before sending, so the next
			// call resumes after this entry.
			for ( ; mServer_index < mEntryServer.length; ) {
				if (mEntryServer[mServer_index][1] == mServerQueryState) {
					iUrlParseResult = urlParse((String) mEntryServer[mServer_index][0]);
					mCurrentServerUrl = iUrlParseResult.mHost;
					mCurrentServerTo = iUrlParseResult.mComp;

					mServer_index++;
					
					sendMsg(mCurrentServerUrl, mCurrentServerTo, "{client:{mode:user, id: '" + mUser + "'}}", mHandlerCmipcgwGetAck);
					return;
				} else {
					mServer_index++;
				}
			}
			// All primary entries have failed, so check whether the network itself is reachable
			// before trying secondary entries.
			mServerQueryState = MCC_SERVER_TYPE_PING;
			mServer_index = 0;
			querySch();
		} else if (mServerQueryState == MCC_SERVER_TYPE_SEC) {
			UrlParseResult iUrlParseResult;
			for ( ; mServer_index < mEntryServer.length; ) {
				if (mEntryServer[mServer_index][1] == mServerQueryState) {
					iUrlParseResult = urlParse((String) mEntryServer[mServer_index][0]);
					mCurrentServerUrl = iUrlParseResult.mHost;
					mCurrentServerTo = iUrlParseResult.mComp;
					
					mServer_index++;
					
					sendMsg(mCurrentServerUrl, mCurrentServerTo, "{client:{mode:user, id: '" + mUser + "'}}", mHandlerCmipcgwGetAck);
					return;
				} else {
					mServer_index++;
				}
			}
			// Secondary entries are exhausted, so the whole search ends with err.timeout.
			mServer_index = 0;
			
			sendRet("err.timeout", GET_SERVER_ERROR);
		} else if (mServerQueryState == MCC_SERVER_TYPE_PING) {
			// Each ping runs on the executor and answers through mPingHandler, which re-enters
			// querySch.
			for ( ; mServer_index < mEntryServer.length; ) {
				if (mEntryServer[mServer_index][1] == mServerQueryState) {
					final String mPingURL = (String) mEntryServer[mServer_index][0];
					
					mServer_index++;
					
					pingWebSite(mPingURL, mPingHandler, mServer_index);
					return;
				} else {
					mServer_index++;
				}
			}
			// No public site answered, so the device is treated as offline and err.network is
			// reported.
			mServer_index = 0;
			pingThreadPool.shutdown();
			sendRet("err.network", GET_SERVER_ERROR);
		}
	}
	
	// 将获取的mipcgw地址写缓存，返回第一个可用的signal server
	private String getServer(JSONObject jsonObject) {

		JSONObject server = jsonObject.optJSONObject("server");
		 JSONArray signal = server.optJSONArray("signal");
		 JSONArray mipcgw = server.optJSONArray("mipcgw");
		 // The cache is rewritten only when mipcgw is present and non-empty; otherwise the
		 // previous pairs stay.
		 if(mipcgw != null && mipcgw.length()>0){
			 StringBuffer totalurl = new StringBuffer();
			 StringBuffer totalto = new StringBuffer();
			 for(int i=0;i<mipcgw.length();i++){
				 String serverstring = mipcgw.optString(i);
				 // An empty entry is skipped in both lists at once, which keeps positions aligned.
				 if(serverstring.length()>0){
					 int index=serverstring.lastIndexOf("/");
					 String url = getServerFromUrl(serverstring.substring(0, index));
					 String to = serverstring.substring(index+1, serverstring.length());
					 totalurl.append(url+",");
					 totalto.append(to+",");
				 }
				
			 }
			 SharedPrefsUtils.setParam(mContext, "new_mipcgw_server_url", totalurl.toString());
			 SharedPrefsUtils.setParam(mContext, "new_mipcgw_server_to", totalto.toString());
             MLog.e(totalurl.toString()+"___"+totalto.toString());
		 }
			
			 // Returns the first signal entry that reduces to non-empty text, or null when none
			 // does.
			 String server1 = null;
			 for(int i=0;i<signal.length();i++){
				 String s =  signal.optString(i);
				 server1 = getServerFromUrl(s);
					  if(server1.length()>0){
							  return server1;
					 }
			 }
		 return null;
		 
	}

	/**
	 * Result of urlParse: mHost is the text after the scheme and before the last slash; mComp is
	 * the last path segment, or null when there is none.
	 */
	private class UrlParseResult {
		String mHost;
		String mComp;
	}
	
	private UrlParseResult urlParse(String p_url) {
		UrlParseResult iUrlParseResult = new UrlParseResult();

		Integer iHostOffset = 0, iHostLen = 0, iCompOffset = 0;
		if (p_url.contains("://")) {
			iHostOffset = p_url.indexOf("://") + 3;

			iHostLen = p_url.length() - iHostOffset;
		} else 
			iHostLen = p_url.length();
		if (p_url.contains("/")) 
			iCompOffset = p_url.lastIndexOf("/") + 1;
		
		if (iCompOffset > iHostOffset) {
			iUrlParseResult.mHost = p_url.substring(iHostOffset, iCompOffset-1);
			iUrlParseResult.mComp = p_url.substring(iCompOffset);
		} else {
			iUrlParseResult.mHost = p_url.substring(iHostOffset);
		}

		return iUrlParseResult;
	}
	
	/** 
	 * 生成客户端 
	 * @param connectionTimeout 连接超时时间 
	 * @param socketTimeout 响应超时时间 
	 * @return 设置好超时的客户端
	 */  
	public  HttpClient obtainClient(int connectionTimeout, int socketTimeout){
		  // Both timeouts are in milliseconds. Every call builds a new client, whose connections
		  // the caller must release through its connection manager.
		  HttpClient  mHttpClient = new DefaultHttpClient();
		 final HttpParams httpParams = mHttpClient.getParams();  
	        
	        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);  
	        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
	        return mHttpClient;
	}
	
	
	/**
	 * Posts exactly one message to ackHandler for every outcome, with what set to the given value,
	 * so the handler can always keep the chain going.
	 */
	public void pingWebSite(final String address, final Handler ackHandler, final int what){
		pingThreadPool.submit(new Runnable() {
			
			@Override
			public void run() {
		
			    Log.i("URI--->",address);  
			    HttpGet httpGet =new HttpGet(address);  
			    /*客户端连接超时。10秒*/  
			    HttpClient mHttpClient=obtainClient(10000, 5000);
			    ClientConnectionManager manager =mHttpClient.getConnectionManager();  
			    Message msg = ackHandler.obtainMessage();
			    
			    try {  
			        HttpResponse httpResponse = mHttpClient.execute(httpGet);
			        int statusCode=httpResponse.getStatusLine().getStatusCode();   
			        // Only status 200 counts as reachable; any other final status is sent back as
			        // its number.
			        if(statusCode == HttpStatus.SC_OK){  //连接成功  
			            msg.what = what;
			            msg.obj = "ok";
			            Log.i("<---ping ok. ",address);
			            ackHandler.sendMessage(msg);
			        } else {
			            msg.what = what;
			            msg.obj = "" + statusCode;
			            ackHandler.sendMessage(msg);
			        }
			    } catch (Exception e) {  
			        Log.e("Exception when ",address);
			        e.printStackTrace();
			        msg.what = what;
		            msg.obj = "timeout";
		            ackHandler.sendMessage(msg);
			    } finally{
			    	// Releases this client's connections whatever the outcome, since each ping
			    	// builds its own client.
			    	manager.shutdown();
				}
		
	
			}
		});
	
	}
	
	
	/**
	 * Receivers tell the cases apart by whether result is non-null, the same test the ack handler
	 * applies to replies.
	 */
	private void sendRet(String p_result, int okOrNot) {
		mcld_ret_send_msg ret_send_msg  = new mcld_ret_send_msg();
		if(okOrNot == GET_SERVER_SUCCESS){
			ret_send_msg.obj = p_result;
		} else {
			ret_send_msg.result = p_result;
		}

		Message retMessage = mHandler.obtainMessage();
		retMessage.obj = ret_send_msg;
		mHandler.sendMessage(retMessage);
	}

	/**
	 * The cmipcgw_get_req goes to an explicit host and target, and the reply arrives on p_handler
	 * as an mcld_ret_send_msg.
	 */
	private void sendMsg(String p_host, String p_to, String p_msg_json, Handler p_handler) {
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.msg_type = "cmipcgw_get_req";
		ctx_send_msg.msg_json = p_msg_json;
		ctx_send_msg.handler = p_handler;
		ctx_send_msg.host = p_host;
		ctx_send_msg.to = p_to;
		mAgent.send_msg(ctx_send_msg);
	}

	/**
	 * Last address reported or received; set by the constructor paths and by a successful reply.
	 */
	private String mServer;
	// strips "http://" and the last path segment, e.g. http://host:port/comp -> host:port
	
	private String getServerFromUrl (String p_url) {
		String tmp_url;
		if (p_url.startsWith("http://")) {
			tmp_url = p_url.substring(7);
		} else {
			tmp_url = p_url;
		}
		int server_len = tmp_url.length();
		if (tmp_url.contains("/")) {
			server_len = tmp_url.lastIndexOf("/");
		}

		return tmp_url.substring(0, server_len);
	}
	
	 /**
	  * Android stores the first octet in the lowest byte, so bytes are read from low to high; for
	  * example, 0x04030201 gives 1.2.3.4. Masking with 0xFF keeps the sign-extended shift of a
	  * negative value within 0 to 255.
	  */
	 public static String intToIp(int i) {       
		   
         return (i & 0xFF ) + "." +       
         ((i >> 8 ) & 0xFF) + "." +       
         ((i >> 16 ) & 0xFF) + "." +        
         ( i >> 24 & 0xFF) ;
		 } 
		 
	 //取出IP地址 
	public static String getIpStrFromServer(String ser){
		 if(ser.length()>0){
		
		 String regString = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})"; 
		 Pattern p =  Pattern.compile(regString); 
		 Matcher m = p.matcher(ser); 
		 if(m.find()){  
		   MLog.e("Ip="+m.group(1));  
		   return m.group(1);
		  
		 }
		 }
		 return null;
	}
	


}
