/*
 * Sets up the process-wide state once at startup. It creates the agent and the device container,
 * derives a broadcast action and folder names from the package and app label, registers the crash
 * handler and chooses the internal files directory for saving. Preference keys and their defaults
 * live in mParams. GetParam consults that table so every read comes with a typed default, while
 * SetParam and clearDate write to or wipe the same preferences file. The public maps, lists and
 * flags are plain fields on this single Application instance, so every component that reaches it
 * shares the same objects.
 */
package com.fenletro.cloud;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.fenletro.cloud.bean.McldLocalVideo;
import com.fenletro.cloud.bean.Settings;
import com.fenletro.util.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class McldApp extends Application {
	public static final int MIPCA_ERR_WHAT = 2222;

	public String mBroadcastAction;

	public String DEVICE_PATH;
	public String CACHE_PATH;
	public String LOCAL_VIDEO_INFO;
	public String LOCAL_VIDEO;

	String mSaveDirPath = null;
	File mSaveDirPathInternal = null;
	File mSaveDirPathExternal = null;

	// shared preferences keys
	public static final String FILE_NAME = "mcld_sharedPrefs";
	public static final String PARAM_KEY_MANUAL_SERVER = "manual_server";
	public static final String PARAM_KEY_SERVER = "server";
	public static final String PARAM_KEY_PROTO = "proto";
	public static final String PARAM_KEY_CACHE_SERVER_URL = "cache_server_url";
	public static final String PARAM_KEY_CACHE_SERVER_TO = "cache_server_to";
	public static final String PARAM_KEY_USER = "user";
	public static final String PARAM_KEY_PASS = "pass";
	public static final String PARAM_KEY_REGIST = "regist";
	public static final String PARAM_KEY_REMEMBER_ME = "keeplogin";
	public static final String PARAM_KEY_SHARE_KEY = "share_key";
	public static final String PARAM_KEY_LID = "lid";
	public static final String PARAM_KEY_PROFILE = "profile_token";
	public static final String PARAM_KEY_SPEAKER_ON = "speaker";
	public static final String PARAM_KEY_FPS = "fps";
	public static final String PARAM_KEY_QID = "qid";
	public static final String PARAM_KEY_NOTIFYCATION_SOUND = "notifycation_sound";
	public static final String PARAM_KEY_NOTIFYCATION_VIBRATE = "notifycation_vibrate";
	public static final String PARAM_KEY_RINGTONE = "ringtone";
	public static final String PARAM_KEY_MME_DEMO_URL = "mme_demo_url";
	public static final String PARAM_KEY_BUFFER_TIME = "butter_time";
	public static final String PARAM_KEY_SHORTCUT = "shortcut";
	public static final String PARAM_KEY_FULL_SCREEN = "fullscreen";
	public static final String PARAM_KEY_AEC = "aec";
	
	public static final String PARAM_KEY_SIGN_USER1 = "user1";
	public static final String PARAM_KEY_SIGN_USER2 = "user2";
	public static final String PARAM_KEY_SIGN_USER3 = "user3";
	public static final String PARAM_KEY_SIGN_USER4 = "user4";
	public static final String PARAM_KEY_SIGN_PASS1 = "pass1";
	public static final String PARAM_KEY_SIGN_PASS2 = "pass2";
	public static final String PARAM_KEY_SIGN_PASS3 = "pass3";
	public static final String PARAM_KEY_SIGN_PASS4 = "pass4";
	public static final String PARAM_KEY_SIGN_DATE1 = "date1";
	public static final String PARAM_KEY_SIGN_DATE2 = "date2";
	public static final String PARAM_KEY_SIGN_DATE3 = "date3";
	public static final String PARAM_KEY_SIGN_DATE4 = "date4";
	
	
	public boolean isLoginBySerial;//通过序列号登录标志
	public boolean isLoginByIP;//通过IP登录标志
	
	/**
	 * Each row pairs a preference key with its default. The default's Java type (String, Boolean,
	 * Integer or Long) is what GetParam hands to SharedPrefsUtil.getParam and what onCreate writes
	 * when resetting. A key used with GetParam but missing from this table gets a null default.
	 */
	Object[][] mParams = { 
		{ PARAM_KEY_MANUAL_SERVER, "" }, 
		{ PARAM_KEY_SERVER, "" },
		{ PARAM_KEY_PROTO, "" }, 
		{ PARAM_KEY_CACHE_SERVER_URL, "" }, 
		{ PARAM_KEY_CACHE_SERVER_TO, "" }, 
		{ PARAM_KEY_USER, "" }, 
		{ PARAM_KEY_PASS, "" },
		{ PARAM_KEY_REGIST, "" }, 
		{ PARAM_KEY_REMEMBER_ME, true }, 
		{ PARAM_KEY_SHARE_KEY, "" }, 
		{ PARAM_KEY_LID, "" },
		{PARAM_KEY_PROFILE, "d1"},
		{PARAM_KEY_SPEAKER_ON, false},
		{PARAM_KEY_FPS, 25},
		{PARAM_KEY_QID,""},
		{PARAM_KEY_NOTIFYCATION_SOUND,true},
		{PARAM_KEY_NOTIFYCATION_VIBRATE,true},
		{PARAM_KEY_RINGTONE,0},
		{PARAM_KEY_MME_DEMO_URL, "mutp://203.0.113.92:6040/live/mmt-xxxx-test"},
		{PARAM_KEY_BUFFER_TIME, 3000},
		{PARAM_KEY_SHORTCUT, true},
		{PARAM_KEY_FULL_SCREEN, true},
		{PARAM_KEY_AEC,true},
		{PARAM_KEY_SIGN_USER1,""},
		{PARAM_KEY_SIGN_USER2,""},
		{PARAM_KEY_SIGN_USER3,""},
		{PARAM_KEY_SIGN_USER4,""},
		{PARAM_KEY_SIGN_PASS1,""},
		{PARAM_KEY_SIGN_PASS2,""},
		{PARAM_KEY_SIGN_PASS3,""},
		{PARAM_KEY_SIGN_PASS4,""},
		{PARAM_KEY_SIGN_DATE1,0L},
		{PARAM_KEY_SIGN_DATE2,0L},
		{PARAM_KEY_SIGN_DATE3,0L},
		{PARAM_KEY_SIGN_DATE4,0L},
	};

	/**
	 * Built in onCreate with this Application as its argument, so it stays null until the
	 * framework has run onCreate.
	 */
	mcld_agent mAgent = null;
	
	// 保存所有的设备
	mcld_devs mDevs = null;
	public Settings settings  = new Settings();
	/**
	 * These HashMaps and ArrayLists are shared as-is through the Application object and carry no
	 * synchronization of their own.
	 */
	public Map<String,String> mPM25Map = new HashMap<String,String>();	
	public Map<String,String> mBatteryPercent = new HashMap<String,String>();
	public Map<String,String> mIsUbxCam = new HashMap<String,String>();
	public Map<String,String> mPurifymode = new HashMap<String,String>();
	public Map<String,String> mWindSpeed = new HashMap<String,String>();
	public List<mcld_dev> mdevslist = new ArrayList<mcld_dev>();
	public boolean mDevListForceRefresh = false;
	
	public HashMap<String,String> alarmDeviceCountsMap = new HashMap<String, String>();
	public HashMap<Integer,McldAlarmMsg> messageMap = new HashMap<Integer, McldAlarmMsg>();

	
	public Bitmap mBitmap = null;
	public boolean mDisableAutoLogin = false;
	
	// 判断是否跳转到首次增加摄像头向导
	public boolean mWizardAddDev = false;
	public boolean mWizardChangePass = false;
	public boolean mWizardConfigWifi = false;
	
	public List<McldLocalVideo> mDownlaodingList = new ArrayList<McldLocalVideo>();
	
	@Override
	public void onCreate() {
		MLog.i("onCreate");
		
		super.onCreate();
		
		mAgent = new mcld_agent(this);
		
		mDevs = new mcld_devs();

		//注册收包的广播动作名称
		mBroadcastAction = getPackageName() + ".MIPC_PICK_CALLBACK";
		
		// The app label, upper-cased with spaces removed, prefixes each folder name. A label "My
		// Cam" gives "MYCAM_DEVICE_IMAGE", "MYCAM_CACHE_IMAGE", "MYCAM_VIDEO_INFO" and
		// "MYCAM_VIDEO". Each line queries the package manager again.
		DEVICE_PATH = getApplicationName().toUpperCase().replace(" ", "") + "_DEVICE_IMAGE";
		CACHE_PATH = getApplicationName().toUpperCase().replace(" ", "") + "_CACHE_IMAGE";
		LOCAL_VIDEO_INFO = getApplicationName().toUpperCase().replace(" ", "") + "_VIDEO_INFO";
		LOCAL_VIDEO = getApplicationName().toUpperCase().replace(" ", "") + "_VIDEO";
		
	    // 初始化应用程序，只需要初始化一次
	    MCrashHandler crashHandler = MCrashHandler.getInstance();
	    // 注册crashHandler
	    crashHandler.setCustomCrashHanler(getApplicationContext());		 		 	        
	        
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {  //外部存储可用
        }
        
        // Saving always targets the app's private files directory. mSaveDirPath starts out null,
        // so the check below always adopts this path during onCreate.
        mSaveDirPathInternal = getFilesDir();
        
        if(mSaveDirPath == null){
			mSaveDirPath = mSaveDirPathInternal.getPath();
		}
        
        // 添加默认数据
        SharedPreferences sp = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        // Defaults are written only when no preferences object comes back. In that case every row
        // of mParams is stored, except that below FROYO the profile key is stored as the integer 1
        // instead of "d1". Otherwise nothing is seeded here, and reads depend on the default
        // GetParam supplies.
        if (sp == null) { // 读取失败，数据重置，
            for (int i=0; i<mParams.length; i++) {
            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO && ((String) mParams[i][0]).equals(PARAM_KEY_PROFILE)) {
                    SharedPrefsUtil.setParam(this, (String)mParams[i][0], 1);
            	} else
	            	SharedPrefsUtil.setParam(this, (String)mParams[i][0], mParams[i][1]);
            }
        }   
	}

	// getSharedPrefrences 创建和存储应用程序的共享数据
	public void SetParam(String key, Object value) {
		SharedPrefsUtil.setParam(this, key, value);
	}

	/**
	 * Scans mParams linearly for the key and takes the first match as the default. That default
	 * then goes to SharedPrefsUtil.getParam along with the key, so PARAM_KEY_FPS is read with 25
	 * and PARAM_KEY_BUFFER_TIME with 3000.
	 */
	public Object GetParam(String key) {
		Object obj = null;
		for (int i=0; i<mParams.length; i++) {
			if (((String) mParams[i][0]).equals(key)) {
				obj = mParams[i][1];
				break;
			}
		}

		return SharedPrefsUtil.getParam(this, key, obj);
	}


	/**
	 * 检查网络状态
	 */
	public Boolean checkNetworkStatus()
	{
		Boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Reports a connection only when an active network exists and says it is available. A null
		// NetworkInfo yields false.
		if (info != null && info.isAvailable())
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * 清除SharedPreference中所有的数据
	 */
	public void clearDate(Context context) {
		// Opens the same FILE_NAME store through the given context and removes every key,
		// including the share key and lid written by the DH steps. commit writes synchronously
		// before returning.
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		ed.commit();
	}
	
	/**
	 * 获取应用程序名称
	 */
	public String getApplicationName() {
		// Reads the label from this package's ApplicationInfo. onCreate calls this four times to
		// build the folder names.
		PackageManager pm = getApplicationContext().getPackageManager();
	    ApplicationInfo ai = null;
	    
	    try {
	        ai = pm.getApplicationInfo(getPackageName(), 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	    }
	    return (String) pm.getApplicationLabel(ai);
	}
}
