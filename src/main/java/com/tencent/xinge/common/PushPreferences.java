/*
 * Wraps one SharedPreferences file, "com.tencent.push.pg", opened once in private mode and cached
 * in a static field. Each key goes through "" + key, so a null key becomes the literal "null".
 * Each write commits synchronously. Strings are stored as Base64 of their UTF-8 bytes and decoded
 * on read; other types are stored as they are.
 */
package com.tencent.xinge.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.xinge.core.security.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class PushPreferences {
	private static SharedPreferences instance = null;

	/**
	 * The first context passed opens the file, and later contexts are ignored; synchronization
	 * keeps it opened only once.
	 */
	synchronized static SharedPreferences getInstance(Context ctx) {
		if (instance == null) {
			instance = ctx.getSharedPreferences("com.tencent.push.pg",
					Context.MODE_PRIVATE);
		}
		return instance;
	}

	public static boolean contains(Context ctx, String key) {
		key = "" + key;
		return getInstance(ctx).contains(key);
	}

	public static long getLong(Context ctx, String key, long defaultValue) {
		key = "" + key;
		return getInstance(ctx).getLong(key, defaultValue);
	}

	public static void putLong(Context ctx, String key, long value) {
		key = "" + key;
		SharedPreferences.Editor editor = getInstance(ctx).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static int getInt(Context ctx, String key, int defaultValue) {
		key = "" + key;
		return getInstance(ctx).getInt(key, defaultValue);
	}

	public static void putInt(Context ctx, String key, int value) {
		key = "" + key;
		SharedPreferences.Editor editor = getInstance(ctx).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static String getString(Context ctx, String key, String defaultValue) {
		// An absent key returns defaultValue without decoding. A present value is Base64-decoded
		// and rebuilt with the platform default charset; if getting the UTF-8 bytes fails, the
		// stored text is returned as is.
		key = "" + key;
		if (getInstance(ctx).contains(key)) {
			String ret = getInstance(ctx).getString(key, defaultValue);
			try {
				ret = new String(Base64.decode(ret.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
			return ret;
		} else {
			return defaultValue;
		}
	}

	public static void putString(Context ctx, String key, String value) {
		// A null value throws NullPointerException at getBytes. If encoding fails, the raw value
		// is stored instead of Base64.
		key = "" + key;
		SharedPreferences.Editor editor = getInstance(ctx).edit();
		String ret = value;
		try {
			ret = Base64.encode(value.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.e(e);
		}
		editor.putString(key, ret);
		editor.commit();
	}

	public static float getFloat(Context ctx, String key, float defaultValue) {
		key = "" + key;
		return getInstance(ctx).getFloat(key, defaultValue);
	}

	public static void putFloat(Context ctx, String key, float value) {
		key = "" + key;
		SharedPreferences.Editor editor = getInstance(ctx).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static boolean getBoolean(Context ctx, String key,
			boolean defaultValue) {
		key = "" + key;
		return getInstance(ctx).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		key = "" + key;
		SharedPreferences.Editor editor = getInstance(ctx).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static Map<String, ?> getAll(Context ctx, String key) {
		// String entries come back in their stored Base64 form, not decoded.
		return getInstance(ctx).getAll();
	}

}
