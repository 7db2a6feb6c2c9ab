/*
 * Gives small, stateless answers about the current network. isReachable reports whether the active
 * network is connected. getWifiMacAddress returns the Wi-Fi adapter's reported MAC, or null when
 * there is none or on error. getHttpProxy returns a fixed HTTP proxy for some named non-Wi-Fi
 * networks and null in every other case.
 */
package com.tencent.xinge.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.http.HttpHost;

public class NetworkHelper {
	public static boolean isReachable(Context context) {
		ConnectivityManager connect = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connect.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// unreachable.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * 获得Wifi网卡的mac地址,在没有wifi得情况下返回的可能为null,需要手机中的wifi处于开启状态
	 */
	public static String getWifiMacAddress(Context context) {
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null) {
				WifiInfo info = (null == wifiMgr ? null : wifiMgr
						.getConnectionInfo());
				String mac = null;
				if (null != info) {
					mac = info.getMacAddress();
				}
				return mac;
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return null;
	}
	
	public static HttpHost getHttpProxy(Context ctx) {
		HttpHost proxy = null;
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			boolean permission = (PackageManager.PERMISSION_GRANTED == pm
					.checkPermission(
							"android.permission.ACCESS_NETWORK_STATE",
							ctx.getPackageName()));
			if (permission) { // check permission
				try {
					ConnectivityManager conn = (ConnectivityManager) ctx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo localNetworkInfo = conn.getActiveNetworkInfo();
					if (localNetworkInfo != null) {
						String type = localNetworkInfo.getTypeName();
						if (null == type
								|| !type.equalsIgnoreCase("WIFI")) {
							String proxyHost = null;
							String extraInfo = localNetworkInfo
									.getExtraInfo();
							if (extraInfo != null) {
								if (extraInfo.equals("cmwap")
										|| extraInfo.equals("3gwap")
										|| extraInfo.equals("uniwap")) {
									proxyHost = "10.0.0.172";
								} else if (extraInfo.equals("ctwap")) {
									proxyHost = "10.0.0.200";
								}
								if (proxyHost != null) {
									proxy = new HttpHost(proxyHost, 80);
								}
							}
						}
					}
				} catch (Exception ex) {
					Logger.e(ex);
				}
			}
		}
		return proxy;
	}

}
