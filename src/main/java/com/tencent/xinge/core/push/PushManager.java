/*
 * Sets up push for the calling app and stores the package of the process that hosts the push
 * service. init records the debug flag and app key in PushPreferences, starts the push service and
 * registers the application through PushHelper. The service location lives in the same preference
 * file that DeviceToken uses, under key "sl", encrypted with the same key string. It is stored as
 * Base64 of RC4 ciphertext only, with no SHA1 check.
 */
package com.tencent.xinge.core.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.tencent.xinge.XPushConfig;
import com.tencent.xinge.common.CommonHelper;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.PushHelper;
import com.tencent.xinge.common.PushPreferences;
import com.tencent.xinge.core.analytics.Analytics;
import com.tencent.xinge.core.security.Base64;
import com.tencent.xinge.core.security.RC4;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PushManager implements ServiceConnection {
	private static final String encryptKey="RC4_KEY_PLACEHOLDER";
	private static PushManager singleton = null;
	private static RC4 rc4=new RC4(encryptKey);
	
	private PushManager(Context con) {
	}
	
	/**
	 * Only the first call creates the object; the context is passed to a constructor that ignores
	 * it.
	 */
	public synchronized static PushManager getInstance(Context con) {
		if (singleton != null) {
			return singleton;
		}
		else {
			singleton = new PushManager(con.getApplicationContext());
			return singleton;
		}
	}
	
	/**
	 * Always returns true; failures inside the helpers are not reported here.
	 */
	public static boolean init(Context con) {
		getInstance(con);
		saveConf(con);
		PushHelper.startPushService(con);
		Context app = con.getApplicationContext();
		PushHelper.registerApplication(app);
		return true;
	}
	
	/**
	 * If the encoding is unsupported, the error is logged and nothing is committed.
	 */
	public static void savePushServiceLocation(Context con,String pkg){
		SharedPreferences pref=con.getSharedPreferences("com.tencent.push.pg", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=pref.edit();
		byte[]bs=pkg.getBytes();
		bs=rc4.encrypt(bs);
		try {
			edit.putString("sl", Base64.encode(bs,"UTF-8"));
			edit.commit();
		}
		catch (UnsupportedEncodingException e) {
			Logger.w(e);
		}
	}
	/**
	 * Returns null when no location was saved. Because no checksum is stored, a damaged value
	 * still decodes to some string instead of null.
	 */
	public static String getPushServiceLocation(Context con){
		SharedPreferences pref=con.getSharedPreferences("com.tencent.push.pg", Context.MODE_PRIVATE);
		String tmp=pref.getString("sl", null);
		String ret= null;
		if(tmp!=null){
			byte[]bs=Base64.decode(tmp.getBytes());
			bs=rc4.decrypt(bs);
			ret= new String(bs);
		}
		return ret;
	}
	/**
	 * The debug flag is written only when it differs from the stored one. The app key is written
	 * when the stored key is missing or different, and a null current key leaves the stored value
	 * alone.
	 */
	private static void saveConf(Context con) {
		boolean debug = PushPreferences.getBoolean(con, "debug", false);
		if (debug != XPushConfig.isDebugEnable()) {
			PushPreferences.putBoolean(con, "debug", XPushConfig.isDebugEnable());
		}
		String currentAppkey = XPushConfig.getAppKey(con);
		if (currentAppkey != null) {
			String appkey = PushPreferences.getString(con, "appkey", null);
			if (appkey != null && currentAppkey.equals(appkey)) {
			}
			else {
				PushPreferences.putString(con, "appkey", currentAppkey);
			}
		}
	}

	/**
	 * Stores today's date as a YYYYMMDD integer under "installDate" and sends a "new_user"
	 * analytics event carrying that same value.
	 */
	private static void reportNewUser(Context con) {
		int today = CommonHelper.getYYYYMMDD(null);
		PushPreferences.putInt(con, "installDate", today);
		Properties prop = new Properties();
		prop.setProperty("ut", "new");
		prop.setProperty("dt", String.valueOf(today));
		Analytics.trackMtaCustomEvent(con, "new_user", prop);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

}
