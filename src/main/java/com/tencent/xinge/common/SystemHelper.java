/*
 * Device and app lookups for the push client: which packages have receivers for the internal push
 * action, the Android ID, and the IMEI when the permission is held.
 */
package com.tencent.xinge.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.xinge.XPushConstants;

import java.util.ArrayList;
import java.util.List;

public class SystemHelper {

	/**
	 * 已安装的集成了xpush的应用(其receiver接收内部action)的包名
	 */
	public static List<String> getAppsWithXPush(Context ctx) {
		List<String> apps = new ArrayList<String>();
		// One ResolveInfo comes back per matching receiver, so an app with several receivers shows
		// up more than once; the contains check drops the repeats and keeps first-seen order.
		List<ResolveInfo> receivers = ctx.getPackageManager().queryBroadcastReceivers(
				new Intent(XPushConstants.ACTION_PUSH_SERVICER_INTERNAL), 0);
		for (ResolveInfo info : receivers) {
			String pkg = info.activityInfo.packageName;
			if (!apps.contains(pkg)) {
				apps.add(pkg);
			}
		}
		return apps;
	}

	public static String getAndroidId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 没有READ_PHONE_STATE权限或读取失败时返回null
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context ctx) {
		// Checked first so getDeviceId is never called without READ_PHONE_STATE; any Throwable
		// from the call is logged and turned into null.
		if (!CommonHelper.checkPermission(ctx, android.Manifest.permission.READ_PHONE_STATE)) {
			return null;
		}
		try {
			return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Throwable e) {
			Logger.e(e);
			return null;
		}
	}
}
