/*
 * Reports on the device's network for the push connection: reachability, whether an HTTP proxy
 * applies, the active network's type name, and a fixed heartbeat interval.
 */
package com.tencent.xinge.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.xinge.common.NetworkHelper;

/**
 * The active network as the push connection sees it.
 */
public class MobileConnectHelper {

	/**
	 * 4 * 60 * 1000 = 240000 ms, four minutes.
	 */
	private static final long HEARTBEAT_INTERVAL = 4 * 60 * 1000;

	private final Context context;

	public MobileConnectHelper(Context ctx) {
		// Keeps the application context, so this object never holds on to an activity.
		context = ctx.getApplicationContext();
	}

	public static boolean isNetworkAvailable(Context ctx) {
		return NetworkHelper.isReachable(ctx);
	}

	/**
	 * WAP接入点(cmwap, 3gwap, uniwap, ctwap)需要走代理
	 */
	public boolean isWapNetwork() {
		return NetworkHelper.getHttpProxy(context) != null;
	}

	public String getNetType() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Null when no network is active; otherwise the type name, such as "WIFI" or "MOBILE".
		return info == null ? null : info.getTypeName();
	}

	public long getHeartbeatInterval() {
		return HEARTBEAT_INTERVAL;
	}
}
