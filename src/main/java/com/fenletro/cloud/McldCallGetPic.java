/*
 * Fetches a device picture for a session context and delivers it as a Message to the context's
 * handler. The constructor first tries a memory LruCache and then a PNG file in a storage folder,
 * and replies at once on a hit. Otherwise getImgFromUri builds a request URI and downloads on a
 * single-thread pool shared by all instances. A flag of 0 decodes the reply body as an image; any
 * other flag reads a wrapped JSON reply and turns its frame string into an image through Mec. Each
 * result is cached, saved and posted back through a Handler made on the constructing thread, which
 * therefore needs a Looper.
 */
package com.fenletro.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.fenletro.media.Mec;
import com.fenletro.util.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class McldCallGetPic {

	private mcld_agent mAgent;
	private String mFileName , mFolderName;

	/**
	 * Per-instance counter, raised on each URI build and sent as the hfrom_handle query value.
	 */
	private int mFromHandler;

	private final String mStoragePath;

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Static, so every instance queues its downloads on the same thread; clearThreadPool replaces
	 * it.
	 */
	private static ExecutorService mThreadPool;

	private mcld_ctx_pic_get mCtx;
	private mcld_ret_pic_get ret_pic_get;
	private boolean saveOrNot = true;
	Mec mec = new Mec();
	
	public McldCallGetPic(mcld_agent agent_info, mcld_ctx_pic_get ctx,
			String folderName) {
		mAgent = agent_info;
		mCtx = ctx;
		mFileName = ctx.token;
		mFolderName = folderName;
		ret_pic_get = new mcld_ret_pic_get();

		// The budget is in bytes: a 256 MB heap limit gives 32 MB, and sizeOf charges each bitmap
		// rowBytes times height, e.g. 2560 * 480 = 1,228,800 for a 640x480 ARGB_8888 image.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		// Must run after mFolderName is set, because getCachePath appends it.
		mStoragePath = getCachePath();

		if (ctx.token == null) {
			MLog.e("McldCallGetPic: token null");
		} else if (ctx.token.contains("xxxxxxxxxx")) {
			mFileName = ctx.sn;
			mCtx.flag = 0;
			getImgFromUri();
		} else {
			// The memory cache was just created, so a hit here can only come from the PNG file on
			// disk.
			Bitmap bitmap = getImgFromCache(mFileName);
			if (bitmap != null) {
				// On a hit the reply is sent immediately, without the cancellation check the
				// download path makes.
				Message retMessage = mCtx.handler.obtainMessage();
				ret_pic_get.img = bitmap;
				ret_pic_get.sn = mCtx.sn;
				ret_pic_get.token = mFileName;
				retMessage.obj = ret_pic_get;
				retMessage.sendToTarget();
			} else {
				getImgFromUri();
			}
		}
	}

	//删除缓存通道内容
	public void clearPicCache(){
		//先得到file对象
		File file = new File(mStoragePath);  
		System.out.println("File.exists: " + file.exists()); 
		System.out.println("File.Dir: " + file.isDirectory()); 
		// Only direct entries are deleted; File.delete returns false for a non-empty subfolder,
		// and such failures are ignored.
		if(file.exists() && file.isDirectory()){
			String[] name = file.list();
			if(name!=null){
				System.out.println(name.toString());
				for(int i=0;i<name.length;i++){  
					//new了一个File对象，参数分别是路径名称和此路径名下的文件名称。 
					File myFile = new File(file,name[i]);  
					myFile.delete();
				}
	
			}
		}
	}
	
	private String getCachePath() {
		String path = null;
		boolean success = false;

		// Uses external storage when mounted, otherwise the app cache dir; both branches set a
		// path, so null is never returned.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			path = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + mFolderName;
			success = true;
		} else {
			path = mAgent.mApp.getCacheDir().getPath() + File.separator
					+ mFolderName;
			success = true;
		}
		if (success) {
			return path;
		} else {
			return null;
		}
	}

	private void getImgFromUri() {

		// new Handler() binds to the calling thread's Looper, so this ack runs on that thread, not
		// on the pool thread.
		final Handler handlerGetImageAck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A cancelled context gets no reply at all.
				if (mCtx.isCancelled == false) {
					Message retMessage = mCtx.handler.obtainMessage();
					if (msg.obj != null) {
						ret_pic_get.img  = msg.obj;
					} else {
						// A failed download falls back to the cache, which can also give null, so
						// the caller may receive a message whose img is null.
						ret_pic_get.img  = getImgFromCache(mFileName);
					}
					ret_pic_get.sn = mCtx.sn;
					ret_pic_get.token = mFileName;
					retMessage.obj = ret_pic_get;
					retMessage.sendToTarget();
				}
			}
		};
		// Double-checked lazy creation; clearThreadPool assigns a new pool without this lock.
		if (mThreadPool == null) {
			synchronized (ExecutorService.class) {
				if (mThreadPool == null) {
					mThreadPool = Executors.newFixedThreadPool(1);
				}
			}
		}
		mThreadPool.execute(new Runnable() {
			public void run() {
				Bitmap bitmap;
				if(mCtx.flag == 0){
					bitmap = getImageFromUri(getImageURI(mCtx.sn,mCtx.token,mCtx.flag));
				}else{
					bitmap = getH264FromUri(getImageURI(mCtx.sn,mCtx.token,mCtx.flag));
				}
				MLog.i("runnable run");
				if (bitmap != null) {
					if (saveOrNot) {
						saveBitmap(mFileName,bitmap);
					}
					mMemoryCache.put(mFileName, bitmap);
					MLog.i("save " + mFileName + " OK");
				}
				// The ack is sent even when bitmap is null, so the caller always hears back unless
				// cancelled.
				Message msg = handlerGetImageAck.obtainMessage();
				msg.obj = bitmap;
				msg.sendToTarget();

			}
		});
	}

	private void saveBitmap(String fileName, Bitmap bitmap) {
		File dir = new File(mStoragePath);
		// mkdir creates only the last folder level.
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(dir + File.separator + fileName + ".PNG");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument 50 is ignored by compress.
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A write failure is only printed; the bitmap still goes into the memory cache.
			e.printStackTrace();
		}
	}

	private Bitmap getImgFromCache(String fileName) {
		Bitmap bitmap = mMemoryCache.get(fileName);
		if (bitmap == null) {
			File file = new File(mStoragePath + File.separator + fileName
					+ ".PNG");
			// Zero-length files are skipped; a decode failure leaves bitmap null.
			if (file.exists() && file.length() > 0) {
				try {
					FileInputStream in = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	private URI getImageURI(String sn, String token,int flag) {
		int iDstVersion = mAgent.mMcldCallSendMsg.mSpv;
		String iDstServer = (String) SharedPrefsUtils.getParam(mAgent.mApp,
				"server");
		String iDstLocalPath = "ccm";
		// The message is built by string concatenation with single-quoted values, then converted
		// per protocol version by the encrypt helpers.
		String iMsgJson = "{sess:{nid:'" + mAgent.getNidBaseSid() + "',sn:'"
				+ sn + "'},token:'" + token + "',flag:" + flag + "}";
		String iDstMsgType = mAgent.mMEncrypt.msg_convert_type("ccm_pic_get",
				iDstVersion);
		String iDstMsgJson = mAgent.mMEncrypt.msg_convert_json("ccm_pic_get",
				iMsgJson, iDstVersion);

		URI iUri = null;
		// Empty conversion gives a null URI, which both download methods turn into a null bitmap.
		if (iDstMsgType == null || iDstMsgJson == null
				|| iDstMsgType.length() == 0 || iDstMsgJson.length() == 0) {
			MLog.e("msg_convert_json fail");
			return iUri;
		}
		mFromHandler++;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("hfrom_handle", mFromHandler + ""));
		try {
			// If parsing throws, jsonToUrl is never called and the query holds only hfrom_handle.
			mAgent.mMcldCallSendMsg.jsonToUrl(qparams,
					new JSONObject(iDstMsgJson), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			iUri = URIUtils.createURI("http", iDstServer, -1, "/"
					+ iDstLocalPath + "/" + iDstMsgType + ".js",
					URLEncodedUtils.format(qparams, "UTF-8"), null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return iUri;
	}

	private Bitmap getImageFromUri(URI iUri) {
		if (iUri == null) return null;
		MLog.i("--->" + iUri.toString());
		HttpGet httpget = new HttpGet(iUri);
		HttpClient iHttpClient = new DefaultHttpClient();
		// Connect timeout is 5 s and read timeout 10 s; a fresh client is made per request and
		// shut down in finally.
		HttpConnectionParams.setConnectionTimeout(iHttpClient.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(iHttpClient.getParams(), 10000);
		ClientConnectionManager iConnectionManager = iHttpClient
				.getConnectionManager();
		Bitmap bitmap = null;

		try {
			HttpResponse httpResponse = iHttpClient.execute(httpget);
			// Any status other than 200 returns null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			}

		} catch (Exception e) {
			MLog.e("get image failed");
			e.printStackTrace();
		} finally {
			iConnectionManager.shutdown();
		}

		return bitmap;
	}

	
	private Bitmap getH264FromUri(URI iUri) {
		if (iUri == null) return null;
		MLog.i("--->" + iUri.toString());
		HttpGet httpget = new HttpGet(iUri);
		HttpClient iHttpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(iHttpClient.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(iHttpClient.getParams(), 10000);
		ClientConnectionManager iConnectionManager = iHttpClient
				.getConnectionManager();
		Bitmap bitmap = null;
		try {
			HttpResponse iResponse = iHttpClient.execute(httpget);
			if (iResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String iResponseStr = "";
				BufferedReader bufferedReader = null;
				StringBuilder stringBuilder = new StringBuilder();

				try {
					bufferedReader = new BufferedReader(
							new InputStreamReader(iResponse.getEntity()
									.getContent()));
					// Lines are joined without separators before the wrapper is stripped.
					String line = bufferedReader.readLine();
					while (line != null) {
						stringBuilder.append(line);
						line = bufferedReader.readLine();
					}
				} catch (IllegalStateException e) {
					MLog.e("IllegalStateException");
					e.printStackTrace();
				} catch (IOException e) {
					MLog.e("IOException");
					e.printStackTrace();
				} finally {
					try {
						if (bufferedReader != null) bufferedReader.close();
					} catch (IOException e) {
						MLog.e("IOException");
						e.printStackTrace();
					}
				}
				iResponseStr = stringBuilder.toString();
				
				int iPos1, iPos2;
				iPos1 = iResponseStr.indexOf('(');
				iPos2 = iResponseStr.lastIndexOf(')');
					// Expects a callback wrapper such as f({}): '(' at 1 and ')' at 4 pass 4 > 3
					// with '{' at 2 and '}' at 3, leaving "{}".
					if (iPos2 > iPos1 + 2
							&& iResponseStr.charAt(iPos1 + 1) == '{'
							&& iResponseStr.charAt(iPos2 - 1) == '}') {
						iResponseStr = iResponseStr.substring(iPos1 + 1, iPos2);
						MLog.i("[" + iResponseStr + "]<---" + iUri.toString());
						JSONObject iJsonSrc = new JSONObject(iResponseStr);

						// A missing data object makes the next line throw; the outer catch then
						// returns null.
						JSONObject iJsonData = iJsonSrc.optJSONObject("data");
						String base64_frame = iJsonData.optString("frame");
						if(base64_frame==null || base64_frame.length()==0){
							MLog.e("get H264FromUri fail");
							return bitmap;
						}else{			
							// h264ToJpg is handed the frame string and a fixed 400 KB buffer, and
							// the whole buffer is then decoded.
							byte[] jpg_img = new byte[400*1024];
							mec.h264ToJpg(base64_frame, jpg_img);
							bitmap = BitmapFactory.decodeByteArray(jpg_img, 0, jpg_img.length);
						}

					}
			}
	
		} catch (Exception e) {
			MLog.e("get image failed");
			e.printStackTrace();
		} finally {
			iConnectionManager.shutdown();
		}

		return bitmap;
	}
	
	
	public static void clearThreadPool() {
		if (mThreadPool != null) {
			// shutdownNow interrupts the running download and drops queued ones, whose callers
			// then never get a reply.
			mThreadPool.shutdownNow();
		}
		// The replacement is non-null, so getImgFromUri reuses it instead of creating a fixed
		// pool.
		mThreadPool = Executors.newSingleThreadScheduledExecutor();
	}

}
