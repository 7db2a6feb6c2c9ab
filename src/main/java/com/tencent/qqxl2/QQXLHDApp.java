/*
 * Stores the Application in a static field on creation so getSelf can reach it from anywhere. It
 * holds share app ids and keys, plus the front flag that QQXLHD clears after its background check
 * and sets again in onResume.
 */
package com.tencent.qqxl2;

import android.app.Application;

public class QQXLHDApp extends Application
{
	private static QQXLHDApp instance;
	/**
	 * Starts true, so the first onResume does not call the native resume path.
	 */
	private boolean isAppFront = true;
	//微信分享 
	private static final String WeiXinAppID = "YOUR_WX_APP_ID";
	
	private static final String WeiXinAppKey = "YOUR_WX_APP_KEY";
	
	private static String QQSHARE_APPID="YOUR_QQSHARE_APP_ID";
	private static String QQSHARE_APPKEY="YOUR_QQSHARE_APP_KEY";
	public static QQXLHDApp getSelf()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		instance =  (QQXLHDApp) getApplicationContext();
	}

	//微信分享
	public String getWeixinAppId()
	{
		return WeiXinAppID;
	}

	//微信分享
	public String getWeixinAppKey()
	{
		return WeiXinAppKey;
	}
	
	public String getQQShareAppId()
	{
		return QQSHARE_APPID;
	}

	public String getQQShareAppKey()
	{
		return QQSHARE_APPKEY;
	}
	
	
	public boolean isAppFront()
	{
		return isAppFront;
	}

	public void setAppFront(boolean isAppFront)
	{
		this.isAppFront = isAppFront;
	}
	
}
