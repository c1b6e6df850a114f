/*
 * Reads and writes a fixed set of settings in one private SharedPreferences file. setParam picks
 * the typed putter from the value's runtime class and commits at once. getParam looks up the key's
 * default in the mParams table, and that default's class picks the typed getter. So each key must
 * be written with the same type as its table default. After clear, each listed key reads back as
 * its table default.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {
	public static final String FILE_NAME = "mipca_agent_sharedPrefs";

	public static final String PARAM_KEY_MANUAL_SERVER = "manual_server";
	public static final String PARAM_KEY_SERVER = "server";
	public static final String PARAM_KEY_SIGNAL_SERVER_CACHE = "signal_server_cache";
	public static final String PARAM_KEY_PROTO = "proto";
	public static final String PARAM_KEY_NEW_MIPCGW_SERVER_URL = "new_mipcgw_server_url";
	public static final String PARAM_KEY_NEW_MIPCGW_SERVER_TO = "new_mipcgw_server_to";
	public static final String PARAM_KEY_LID = "lid";
	public static final String PARAM_KEY_SHARE_KEY = "share_key";
	public static final String PARAM_KEY_USER = "user";
	public static final String PARAM_KEY_PASS = "pass";
	public static final String PARAM_KEY_QID = "qid";
	public static final String PARAM_KEY_ENCRYPTED = "encrypted";

	public static long mSid = 0;
	public static int mSeq = 0;

	/**
	 * Each row is {key, default}. The default's Java type decides which getter GetParam uses, so
	 * 'encrypted' (default 0, an Integer) is read with getInt and every other listed key with
	 * getString.
	 */
	private static Object[][] mParams = {
			{ PARAM_KEY_MANUAL_SERVER, "" },
			{ PARAM_KEY_SERVER, "" },
			{ PARAM_KEY_SIGNAL_SERVER_CACHE, "" },
			{ PARAM_KEY_PROTO, "rtdp" },
			{ PARAM_KEY_NEW_MIPCGW_SERVER_URL, "" },
			{ PARAM_KEY_NEW_MIPCGW_SERVER_TO, "" },
			{ PARAM_KEY_LID, "" },
			{ PARAM_KEY_SHARE_KEY, "" },
			{ PARAM_KEY_ENCRYPTED, 0 },
			{ PARAM_KEY_USER, "admin" },
			{ PARAM_KEY_QID, "" },
			{ PARAM_KEY_PASS, "admin" } };

	private SharedPrefsUtils() {
	}

	/**
	 * A type other than String, Integer, Boolean, Float or Long matches no branch and stores
	 * nothing, though commit still runs. A null object throws NullPointerException at getClass.
	 */
	public static void setParam(Context context, String key, Object object) {
		String type = object.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		if ("String".equals(type)) {
			editor.putString(key, (String) object);
		} else if ("Integer".equals(type)) {
			editor.putInt(key, (Integer) object);
		} else if ("Boolean".equals(type)) {
			editor.putBoolean(key, (Boolean) object);
		} else if ("Float".equals(type)) {
			editor.putFloat(key, (Float) object);
		} else if ("Long".equals(type)) {
			editor.putLong(key, (Long) object);
		}

		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}

	/**
	 * The key must appear in mParams. For any other key the default stays null, and GetParam
	 * throws NullPointerException at getClass.
	 */
	public static Object getParam(Context context, String key) {
		Object defaultObject = null;
		for (int i = 0; i < mParams.length; i++) {
			if (((String) mParams[i][0]).equals(key)) {
				defaultObject = mParams[i][1];
				break;
			}
		}
		return GetParam(context, key, defaultObject);
	}

	private static Object GetParam(Context context, String key,
			Object defaultObject) {
		String type = defaultObject.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);

		// If the stored value's type differs from the default's, SharedPreferences throws
		// ClassCastException. For example, a String saved under 'encrypted' fails when read back
		// with getInt.
		if ("String".equals(type)) {
			return sp.getString(key, (String) defaultObject);
		} else if ("Integer".equals(type)) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if ("Boolean".equals(type)) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if ("Float".equals(type)) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if ("Long".equals(type)) {
			return sp.getLong(key, (Long) defaultObject);
		}
		return null;
	}

	/**
	 * clear all params
	 */
	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}
}
