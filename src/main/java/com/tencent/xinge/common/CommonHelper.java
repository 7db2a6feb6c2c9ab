/*
 * Static helpers used across the push code: permission, metadata, version and launcher-activity
 * lookups through PackageManager, null-tolerant JSON access, date formatting and string clean-up.
 * The tag functions keep a process-wide tag cache (tagsMap) that is loaded lazily from preferences
 * under the PREFERENCE_TAGS_NAMES key and written back as a JSON object after every change. Most
 * methods catch every Throwable, log it only when debug logging is on, and return a fallback value
 * instead of throwing.
 */
package com.tencent.xinge.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonHelper {

	/**
	 * Tag name to value cache shared by checkTags and deleteTags; it stays null until loadTagsMap
	 * finds stored tags or checkTags stores its first map.
	 */
	private static Map<String, String> tagsMap = null;

	/**
	 * Returns false both when the permission is denied and when the lookup throws.
	 */
	public static boolean checkPermission(Context context,
			String permission) {
		boolean isAllowed = false;
		try {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(permission, context.getPackageName())
					== android.content.pm.PackageManager.PERMISSION_GRANTED) {
				isAllowed = true;
			} else {
				isAllowed = false;
			}
		} catch (Throwable ex) {
			Logger.e(ex);
		}
		return isAllowed;
	}

	/**
	 * Returns true for a null context and logs the calling function's name if one is given, so
	 * callers can return early.
	 */
	public static boolean isNullContext(Context context, String functionName) {
		if (context == null) {
			if (functionName != null) {
				if (Logger.isDebugEnable())
					Logger.e("Context cann't be null in " + functionName);
			} else {
				if (Logger.isDebugEnable())
					Logger.e("Context cann't be null");
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads preferences only while the cache is null; after that the in-memory map is used as is.
	 * Each stored value is read back with getString. A malformed stored string throws
	 * JSONException, which reaches the callers' catch blocks.
	 */
	private static synchronized void loadTagsMap(Context ctx)
			throws JSONException {
		if (tagsMap == null) {
			String tags = PushPreferences.getString(ctx,
					Constants.PREFERENCE_TAGS_NAMES, null);
			if (tags != null) {
				JSONObject obj = new JSONObject(tags);
				if (obj != null) {
					tagsMap = new HashMap<String, String>();
					for (Iterator<?> it = obj.keys(); it.hasNext();) {
						String key = it.next().toString();
						tagsMap.put(key, obj.getString(key));
					}
				}
				if (Logger.isDebugEnable())
					Logger.i("checkTags" + tags + "," + obj.toString());
			}
		}
	}

	/**
	 * 合并标签并返回新增或值有变化的标签
	 */
	public static JSONObject checkTags(Context ctx, Map<String, String> map) {
		JSONObject retJson = new JSONObject();
		try {
			loadTagsMap(ctx);
			if (tagsMap != null) {
				// The return value of put is the old value, so one pass both merges and detects
				// changes: with cache {a:1} and input {a:1,b:2}, only {b:2} is returned and the
				// cache becomes {a:1,b:2}.
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String previousValue = tagsMap.put(entry.getKey(),
							entry.getValue());
					if (previousValue == null
							|| !previousValue.equals(entry.getValue()))
						retJson.put(entry.getKey(), entry.getValue());
				}
			} else {
				// With nothing stored yet, the whole input map becomes the cache and every entry
				// counts as new.
				tagsMap = map;
				retJson = new JSONObject(map);
			}
			// Persists the merged cache on every successful call, even when nothing changed.
			PushPreferences.putString(ctx, Constants.PREFERENCE_TAGS_NAMES,
					new JSONObject(tagsMap).toString());
		} catch (Throwable ex) {
			Logger.e(ex);
		}
		return retJson;
	}

	public static void deleteTags(Context ctx, Map<String, String> delMap) {
		if (delMap == null || delMap.size() == 0)
			return;
		try {
			loadTagsMap(ctx);
			if (tagsMap != null) {
				if (tagsMap != null && tagsMap.size() != 0) {
					for (Map.Entry<String, String> entry : delMap.entrySet()) {
						String value = tagsMap.get(entry.getKey());
						// A tag is removed only when both name and value match: with cache {a:1},
						// deleting {a:2} leaves it in place.
						if (value != null && value.equals(entry.getValue())) {
							tagsMap.remove(entry.getKey());
						}
					}
				}
				if (tagsMap != null) {
					PushPreferences.putString(ctx,
							Constants.PREFERENCE_TAGS_NAMES,
							new JSONObject(tagsMap).toString());
				}

			}
		} catch (Throwable ex) {
			Logger.e(ex);
		}
	}

	public static boolean jsonPut(JSONObject json, String name, Object value) {
		// Skipping null values keeps put from removing an existing key; false means nothing was
		// written.
		if (value != null) {
			try {
				json.put(name, value);
				return true;
			} catch (JSONException e) {
			}
		}
		return false;
	}

	/**
	 * Returns defaultValue when the key is absent or the read throws.
	 */
	public static Object jsonGet(JSONObject json, String name, Object defaultValue) {
		try {
			if (json.has(name))
				defaultValue = json.get(name);
		} catch (JSONException e) {
		}
		return defaultValue;
	}

	private static String appver = null;

	public static synchronized String getCurAppVersion(Context context) {
		// The version name is looked up once and cached; if the lookup fails the field stays null,
		// so the next call tries again.
		if (appver == null) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				appver = pi.versionName;				
			} catch (Throwable ex) {
				Logger.e(ex);
			}
		}
		return appver;
	}

	public static Object getMetaData(Context context, String key, Object defaultValue) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				// A missing key, or any exception such as absent metadata, yields defaultValue.
				Object value = applicationInfo.metaData.get(key);
				if(value != null) return value;
			}
		} catch (Throwable ex) {
			Logger.e(ex);
		}
		return defaultValue;
	}
	
	public static int getYYYYMMDD(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// A null date means now; the eight digits read as an int sort in the same order as the
		// dates.
		String ctime = formatter.format(date != null ? date : Calendar
				.getInstance().getTime());
		return Integer.valueOf(ctime);
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static String getCurruntDate() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatter.format(Calendar.getInstance().getTime());
	}

	/**
	 * 取得应用的启动Activity名称
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getMainActivity(Context context,
			String packageName) {
		try {
			Intent localIntent = new Intent("android.intent.action.MAIN");
			localIntent.setPackage(packageName);
			localIntent.addCategory("android.intent.category.LAUNCHER");
			List<ResolveInfo> localList = context.getPackageManager()
					.queryIntentActivities(localIntent, 0);
			// Returns the first launcher activity that has activityInfo, or null when none
			// resolves or the query throws.
			for (ResolveInfo resolveinfo : localList) {
				if (resolveinfo.activityInfo != null) {
					return resolveinfo.activityInfo.name;
				}
			}
		} catch (Throwable ex) {
			Logger.e(ex);
		}
		return null;
	}

	/**
	 * 去掉字符串中的空格,\t,\r,\n,;
	 * 
	 * @param in
	 * @return
	 */
	public static String makeStringFine(String in) {
		if (in == null) {
			return null;
		}

		// \s+ already covers tab, carriage return and newline; for example "a b;\tc" becomes
		// "abc".
		Pattern p = Pattern.compile("\\s+|\t|\r|\n|;");
		Matcher m = p.matcher(in);
		return m.replaceAll("");
	}

	/**
	 * 将以特定分隔符分隔的字符串转换为long型
	 * 
	 * @param str
	 *            分隔符分隔的字符串
	 * @param splitTag
	 *            分隔符
	 * @param radix
	 *            基数
	 * @param fixFiedsNum
	 *            字段个数
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public static Long convertStringToLong(String str, String splitTag,
			int radix, int fixFiedsNum, Long defaultValue) {
		if (str == null || splitTag == null) {
			return defaultValue;
		}

		try {
			// Dot and pipe are regex metacharacters in split, so they are escaped to be matched
			// literally.
			String[] keys = str.split(splitTag.equalsIgnoreCase(".")
					|| splitTag.equalsIgnoreCase("|") ? "\\" + splitTag
					: splitTag);
			// A field count other than fixFiedsNum, or a non-numeric field, gives defaultValue;
			// "1.1" with three expected fields returns the default.
			if (keys.length == fixFiedsNum) {
				try {
					Long ret = 0l;
					for (int i = 0; i < keys.length; i++) {
						// Each field is added before multiplying, so the total ends with one extra
						// factor of radix: "1.1.4" with radix 100 gives 100, then 10100, then
						// 1010400.
						ret = radix * (ret + Long.valueOf(keys[i]));
					}
					return ret;
				} catch (NumberFormatException ex) {
				}
			}

		} catch (Throwable ex) {
			Logger.e(ex);
		}
		return defaultValue;
	}

	/**
	 * 获取sdk版本字符串转化为长整型,如1.1.4 -> ((1*100 + 1)*100 + 4)*100
	 * 
	 * @param ver
	 * @return
	 */
	public static long getSDKLongVersion(String ver) {
		return convertStringToLong(ver, ".", 100, 3, 0l);
	}
}
