/*
 * Runs the game's single Activity: onCreate makes the window fullscreen, hands file paths to the
 * native library, sets up the login helper and WGPlatform, and shows a splash layout. After a 4500
 * ms delay, StartGameEngine replaces the splash with the OpenGL view. Lifecycle callbacks are
 * forwarded to WGPlatform and ThirdPartyAccessManger, and they pause or resume native sound. A
 * background check posted from onPause and the shared front flag in QQXLHDApp decide when the
 * native game is paused and resumed. Payment and login results flow back into the native library,
 * and the login vkey is kept for building browser URLs.
 */
package com.tencent.qqxl2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.qqgamemi.QmiSdkApi;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;

public class QQXLHD extends Activity implements IAPMidasPayCallBack{
	public static final String ACTIVITY_TAG = "QQXLHD";
	// 各渠道包名对应的宏
	public static  final String QQXLHD_NROMAL_VERSION_PACKAGE_NAME = "com.tencent.qqxl2";	
	public static  final String QQXLHD_ZQB_PACKAGE_NAME = "com.tencent.qqxl2.zqb";
	
	
	/**
	 * Assigned in onCreate only after the WGPlatform check passes, so an instance that finishes
	 * early never becomes the shared instance.
	 */
	public static QQXLHD activity_instance; //Activity单例
	RelativeLayout m_mainlayout;	
	ViewManager m_ViewManager;

	/**
	 * Reused by GetSysAvailMem and displayBriefMemory; each call overwrites it with fresh figures.
	 */
	private ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	
	public static String s_apkPath = null;
	public static String s_localFilePath = null;
	public static String s_sdCardPath = null;
	/**
	 * Ends in GAME_RES_DIR under external storage when it is mounted, otherwise under the app
	 * cache directory; set during InitGameDir.
	 */
	public static String s_gameCachePath = null;
	
	private int m_screenWidth = 0;
	private int m_screenHeight = 0;
	private String m_strGameDirPath = null;

	QQXLHDNativeLib m_LibControl; 
	QQXLHDView m_QQXLHDView; // OpenGL View
	MusicManager m_MusicManager;
	
	public static final long WTLOGIN_APP_ID = 779033502;
	public static final int START_ACTIVITY_REQUEST_TYPE_OPEN_URL = 0; 
	
	public static WtloginHelper mLoginHelper = null;

	// 退出游戏程序应用
	public static final int EXIT_APPLICATION = 1;
	

	//from pay sdk
	public static final String MSDK_QQAPPID = "YOUR_QQ_APP_ID";
	public static final String MSDK_QQAPPKEY = "YOUR_QQ_APP_KEY";
	private static final String QQPAY_OFFER_ID = "YOUR_OFFER_ID";
	private static final String QQPAY_SESSION_ID = "openid";
	private static final String QQPAY_SESSION_TYPE = "kp_actoken";

	
	private boolean m_isStartPay = false;
	private boolean m_isPaySdkOpen = false;
	
	private boolean m_isPause = false;
	
	/**
	 * Set only on a successful login callback and read by OpenQQBrowserActivityUrl, where null or
	 * empty becomes an empty vkey value.
	 */
	public byte[] m_vkey = null;
	
	/**
	 * Must run after m_LibControl exists. GetSdCardPath fills s_gameCachePath as a side effect,
	 * which is why the mounted branch can pass it straight on.
	 */
	private void InitGameDir()
	{
		s_apkPath = getPackageResourcePath();//获取apk路径
		Log.i(ACTIVITY_TAG, "s_apkPath = " + s_apkPath); //打印apk路径
		m_LibControl.GameSetApkPath(s_apkPath); //把apk路径传递给jni库
		s_localFilePath = getFilesDir().getAbsolutePath(); //获取内存路径
		m_LibControl.GameSetLocalFilePath(s_localFilePath);  //把内存路径传递给jni库
		if (GetSdCardPath()) //判断有没有sd卡
		{
			m_LibControl.GameSetGameCachePath(s_gameCachePath); //把sdcard路径传递给jni库
		}
		else //没sd卡 获取缓存目录
		{
			// Unlike the external branch, this fallback directory is not created here.
			s_gameCachePath = getCacheDir().getAbsolutePath() + GAME_RES_DIR;
			m_LibControl.GameSetGameCachePath(s_gameCachePath);
		}
	}
	

	
	@Override
	protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to WGPlatform, whatever its requestCode.
		WGPlatform.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When WGPlatform reports a different activity, all setup below is skipped, so
		// m_LibControl and the login helper stay unset for this instance.
		if (WGPlatform.IsDifferentActivity(this))	
		{
			finish();
			return;
		}
		
		//此句要在 setContentView()之前被调用 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		activity_instance = this;

		// 设置全屏
		Window win = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Screen size is read once at creation and not refreshed later.
		DisplayMetrics dm = new DisplayMetrics();
		win.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		m_screenWidth = dm.widthPixels;
		m_screenHeight = dm.heightPixels;

		// 游戏运行时，保持屏幕高亮，不锁屏
		win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Created before InitGameDir, because that method calls into this object.
		m_LibControl = new QQXLHDNativeLib();
		m_MusicManager = new MusicManager();


		Log.i(ACTIVITY_TAG, "Start to InitGame Dir");
		InitGameDir();

		
		//获取Login实例
		mLoginHelper = new WtloginHelper(getApplicationContext());
		//设置监听者
		mLoginHelper.SetListener(mWtloginListener);
		//设置票据过期时间,0为不过期
		mLoginHelper.SetTkTimeOut(0);	
		
		initMsdk();

		QmiSdkApi.showQMi(this, "Android"); 
	    // The splash stays until the delayed Runnable calls StartGameEngine. The Handler is built
	    // on the main thread, so the engine starts on the UI thread.
	    setContentView(R.layout.thirdparty_yingyongbao_splash); 
	    Runnable r = new Runnable(){
	    	public void run(){	    		
	    		StartGameEngine();
	    		return;
    		}
	    };

	  //显示启动画面 4500MS
	    new Handler().postDelayed(r, 4500);  
	   
	 
	}
	
	//启动游戏引擎
	public void StartGameEngine()
	{
		Log.i(ACTIVITY_TAG, "游戏开始时:");
		
		// m_QQXLHDView and m_ViewManager stay null until this runs, so any code reached during the
		// splash sees them unset.
		m_QQXLHDView = new QQXLHDView(this);
		m_mainlayout = new RelativeLayout(this);			
		setContentView(m_mainlayout);
		m_QQXLHDView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		m_mainlayout.addView(m_QQXLHDView);
		
		// ViewManager receives the same layout that holds the full-size game view.
		m_ViewManager = new ViewManager(this,m_mainlayout);
		Log.i(ACTIVITY_TAG, "加载完view后");
		
		displayBriefMemory();		
	}
	
	
	private void initMsdk()
	{
		MsdkBaseInfo baseInfo = new MsdkBaseInfo();
		baseInfo.qqAppId = MSDK_QQAPPID;
		baseInfo.qqAppKey = MSDK_QQAPPKEY;
		baseInfo.wxAppId = "YOUR_WX_APP_ID";
		baseInfo.wxAppKey = "YOUR_WX_APP_KEY";
		baseInfo.offerId = QQPAY_OFFER_ID;
		
		// 初始化msdk
		WGPlatform.Initialized(this, baseInfo);
		// Handles the launch intent here; later intents go through onNewIntent.
		WGPlatform.handleCallback(getIntent());
	}
	
	
	/**
	 * Builds "uin=U&vkey=V&serverid=S" (for example "uin=123&vkey=&serverid=5" when no vkey is
	 * held) and encrypts its UTF-8 bytes with Cryptor.MD5Key. The result is Base64 encoded with
	 * default flags, URL-encoded so characters such as '+', '/', '=' and line breaks survive as a
	 * query value, then appended as "?param=". Any exception is printed and no URL is opened.
	 */
	public void OpenQQBrowserActivityUrl(String strURL)
	{
		try{ 
			StringBuilder builder = new StringBuilder(); 
			builder.append("uin=").append(m_LibControl.GameGetUin()); 
			builder.append("&vkey=").append(m_vkey==null || m_vkey.length==0?"":new String(m_vkey, "UTF-8"));
			builder.append("&serverid=").append(m_LibControl.GameGetServerID()); 
			byte[] r_bytes = builder.toString().getBytes("UTF-8"); 
			byte[] r_encrypt_bytes = Cryptor.Cryptor_Encrypt(r_bytes,0,r_bytes.length,Cryptor.MD5Key);  //加密后的参数。 
			String s_PackedData = android.util.Base64.encodeToString(r_encrypt_bytes, 0);  //对加密后的参数进行Base64编码。 
			s_PackedData = URLEncoder.encode(s_PackedData, "UTF-8"); //转化成URL编码格式。 
			String strNewURL = strURL + "?param=" + s_PackedData;
			m_LibControl.OpenUrl(strNewURL);
			Log.d(ACTIVITY_TAG, "QQBrowser Activity URL: "+ strURL);
		} 
		catch (Exception e)
		{ 
			e.printStackTrace(); 
		} 
	}
	
	/**
	 * 判断应用在前后台时候的处理
	 */
	private Handler mainHandler = new Handler();
	
	/**
	 * The 20 ms delay lets the task switch settle before the top task is checked. When another
	 * package is on top, the front flag goes false and the native game pauses; onResume later sees
	 * that flag and resumes it.
	 */
	private void checkAppIfGoBackGround()
	{
	    mainHandler.postDelayed(new Runnable()
	    {   
	        @Override
	        public void run()
	        {
	            if (!isAppOnForeground())
	            {
	                QQXLHDApp.getSelf().setAppFront(false);
	                //处理切换到后台事件
	                onAppBackGround();
	            }
	        }
	    }, 20); 
	}
	
	private  void onAppBackGround()
	{
		if (m_QQXLHDView != null)
		{
		}
		
		if (m_LibControl != null)
		{
			m_LibControl.GamePause();
		}
	}
	
	private void onAppBackInfront()
	{
		Log.d("phil", "app front");
		if (m_QQXLHDView != null)
		{
		}
		
		if (m_LibControl != null)
		{
			m_LibControl.GameResume();
		}
	}
	
	/**
	 * Compares the package of the top activity in the most recent task with this app's package; an
	 * empty task list counts as background.
	 */
	public boolean isAppOnForeground()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningTaskInfo> runningTask = activityManager.getRunningTasks(1);
		
		if (!runningTask.isEmpty())
		{
			ComponentName name = runningTask.get(0).topActivity;
			return name.getPackageName().equals(getPackageName());
		}
		return false;
	}
	
	// 获取游戏SD的目录
	public String GetGameCachePath()
	{
		return s_gameCachePath;
	}
	
	public QQXLHDView GetGameView()
	{
		return m_QQXLHDView;
	}
	
	// 获取SD卡的目录
	public boolean GetSdCardPath()
	{
		boolean b_Result = false;

		String s_sdcardState = Environment.getExternalStorageState(); // 判断SDCard是否存在
		if (s_sdcardState.equals(Environment.MEDIA_MOUNTED))
		{
			b_Result = true;
			s_sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			s_gameCachePath = s_sdCardPath + GAME_RES_DIR;
			
			File f_GameCache = new File(s_gameCachePath);
			if (!f_GameCache.exists())
			{
				f_GameCache.mkdir();
			}
		}

		return b_Result;
	}
	
	public int GetSysAvailMem()
	{
		ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		actManager.getMemoryInfo(memInfo);
		// availMem is in bytes; shifting by 10 gives kilobytes, so 2147483648 bytes becomes
		// 2097152.
		return (int)(memInfo.availMem >> 10);
	}
	
	private static final String GAME_RES_DIR = "/QQXLHD_Cache";

	
	/**
	 * A NameNotFoundException means the package is absent and yields false.
	 */
	public boolean IsInstalledApp(String strPackageName)
	{
	    PackageInfo packageInfo;   
	    try {   
	        packageInfo = getPackageManager().getPackageInfo(strPackageName, 0);   
	    } catch (PackageManager.NameNotFoundException e) {   
	        packageInfo = null;   
	        e.printStackTrace();   
	    }   
	    return packageInfo != null;
	}
	
	
	/**
	 * The first call initializes the payment SDK once, choosing "test" when the native library's
	 * IsPayEnvTest returns 1 and "release" otherwise. Every call then builds and launches a fresh
	 * request.
	 */
	public void MidasPay(String openId, String openKey, String zoneId, String pf)
	{
		// 首次支付时初始化支付SDK
		if (!m_isStartPay)
		{
			APMidasPayAPI.init(this);
			APMidasPayAPI.setLogEnable(true);
			if (QQXLHDNativeLib.lib_instance.IsPayEnvTest() == 1)
			{
				APMidasPayAPI.setEnv("test");
			}
			else
			{
				APMidasPayAPI.setEnv("release");
			}
			m_isStartPay = true;
		}
		m_isPaySdkOpen = true;
		
		APMidasGameRequest request = new APMidasGameRequest();
		request.offerId = QQPAY_OFFER_ID;
		request.openId = openId;
		request.openKey = openKey;
		request.sessionId = QQPAY_SESSION_ID;
		request.sessionType = QQPAY_SESSION_TYPE;
		request.zoneId = zoneId;
		request.pf = pf;
		request.pfKey = "pfKey";
		request.acctType = "common";
		request.resId = R.drawable.sample_yuanbao;
		request.isCanChange = true;
		Log.d(ACTIVITY_TAG, "QQPay(): userId = " + openId
				+ ", sessionId = " + QQPAY_SESSION_ID + ", sessionType = " + QQPAY_SESSION_TYPE
				+ ", zoneid = " + zoneId + ", pfid = " + pf);
		APMidasPayAPI.launchPay(this, request, this);
	}
	
	@Override
	public void MidasPayCallBack(APMidasResponse response)
	{
		// Only resultCode 0 reaches the game, passing realSaveNum; every other code is ignored
		// here.
		if (response.resultCode == 0)
		{
			m_LibControl.UpdateMoneyInGame(response.realSaveNum);
		}
	}
	
	@Override
	public void MidasPayNeedLogin()
	{
		// The payment SDK asking for login sends the game back to its start screen.
		m_LibControl.ExitGameToStart();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Posted before WGPlatform and third-party pause handling; the check itself runs 20 ms
		// later.
		checkAppIfGoBackGround();
		
		// QQ 登录暂停
		WGPlatform.onPause();
		
		ThirdPartyAccessManger.getInstance().onPause();
		
		m_LibControl.stopSound();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return ThirdPartyAccessManger.getInstance().onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		return ThirdPartyAccessManger.getInstance().onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		return ThirdPartyAccessManger.getInstance().onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	//显示内存
	public void displayBriefMemory()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		activityManager.getMemoryInfo(memInfo);
		Log.i(ACTIVITY_TAG, "剩余内存:" + (memInfo.availMem >> 10) + "k");
		Log.i(ACTIVITY_TAG, "是否处于低内存运行：" + memInfo.lowMemory);
		Log.i(ACTIVITY_TAG, "剩余内存低于" + (memInfo.threshold >> 10) + "k时就看成低内存运行");
	}

	// 退出应用程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back with repeat count 0 opens the exit dialog and returns false. Held, repeating Back
		// events fall through to the default handler. Exceptions from the dialog call are
		// discarded, including when m_ViewManager is still null during the splash.
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0))
		{
			try
			{
				m_ViewManager.callExitDialog();
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	//这个方法在程序处于后台或还没被销毁时被系统调用。
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		WGPlatform.handleCallback(intent);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		m_isPause = false;
		// Reaching onResume clears the pay-open flag set by MidasPay.
		m_isPaySdkOpen = false;
		// Native game and third-party resume run only when the background check marked the app as
		// not in front; the flag is then set back to true.
		if(!QQXLHDApp.getSelf().isAppFront())
		{
			onAppBackInfront();
			ThirdPartyAccessManger.getInstance().OnGameResume();
		}
		QQXLHDApp.getSelf().setAppFront(true);
		
		// QQ登录恢复
		WGPlatform.onResume();
		ThirdPartyAccessManger.getInstance().onResume();		
		m_LibControl.resumeSound();
		
	}
	
	@Override
	protected void onDestroy()
	{
		// SDK teardown runs before super.onDestroy.
		WGPlatform.onDestory(this);
		QmiSdkApi.stopQMi(this);
		super.onDestroy();
	}
	
	public void OnWeixinInviteReuslt(int result)
	{
		m_LibControl.OnWeixinInviteReuslt(result);
	}

	// 登录结果码: 0 成功, 2 需要输入验证码, -1000 不处理
	WtloginListener mWtloginListener = new WtloginListener()
	{
		@Override
		public void OnCheckPictureAndGetSt(String userInputAccount, byte[] picData, WUserSigInfo userSigInfo, int error)
		{
			if (error == 2)
			{
				//显示验证码
				QQXLHD.this.m_LibControl.WtLoginShowVerifyCode(mLoginHelper.GetPictureData(userInputAccount));
			}
			else if (error == 0)
			{
				Log.i(ACTIVITY_TAG, "WTLogin Success!!!");
				QQXLHD.this.m_vkey = userSigInfo._vkey;
				QQXLHD.this.m_LibControl.WtLoginSuccess(userInputAccount, 
						userSigInfo._vkey,
						userSigInfo._userA8,
						userSigInfo._userStSig,
						userSigInfo._sKey);
			}	
			else if (error != -1000)
			{
				Log.i(ACTIVITY_TAG, "WTLogin Failed!!!");
				QQXLHD.this.m_LibControl.WtLoginFailed(mLoginHelper
						.GetLastErrMsg().getMessage(), error);

				// This callback clears data under WTLOGIN_APP_ID, while the other two failure
				// paths use the appID passed to them.
				mLoginHelper.ClearUserLoginData(userInputAccount,
						QQXLHD.WTLOGIN_APP_ID);
			}
		}

		@Override
		public void OnGetStWithPasswd(String userInputAccount, long appID,
				int userAppID, long dwMainSigMap, String psw,
				WUserSigInfo userSigInfo, int error)
		{

			if (error == 2)
			{
				//显示验证码
				QQXLHD.this.m_LibControl.WtLoginShowVerifyCode(mLoginHelper.GetPictureData(userInputAccount));
			} 
			else if (error == 0)
			{
				Log.i(ACTIVITY_TAG, "WTLogin Success!!!");
				QQXLHD.this.m_vkey = userSigInfo._vkey;
				QQXLHD.this.m_LibControl.WtLoginSuccess(userInputAccount, 
						userSigInfo._vkey,
						userSigInfo._userA8,
						userSigInfo._userStSig,
						userSigInfo._sKey);
			}
			else if (error != -1000)
			{
				Log.i(ACTIVITY_TAG, "WTLogin Failed!!!");
				QQXLHD.this.m_LibControl.WtLoginFailed(mLoginHelper
						.GetLastErrMsg().getMessage(), error);
				
				mLoginHelper.ClearUserLoginData(userInputAccount, appID);
			}
		}

		@Override
		public void OnGetStWithoutPasswd(String userInputAccount, long appID,
				long dwSrcAppId, int userAppID, long dwMainSigMap,
				WUserSigInfo userSigInfo, int error)
		{
			if (error == 0)
			{
				Log.i(ACTIVITY_TAG, "WTLogin Success!!!");
				QQXLHD.this.m_vkey = userSigInfo._vkey;
				QQXLHD.this.m_LibControl.WtLoginSuccess(userInputAccount, 
						userSigInfo._vkey,
						userSigInfo._userA8,
						userSigInfo._userStSig,
						userSigInfo._sKey);
			}
			else if (error != -1000)
			{
				Log.i(ACTIVITY_TAG, "WTLogin Failed!!!");
				QQXLHD.this.m_LibControl.WtLoginFailed(mLoginHelper
						.GetLastErrMsg().getMessage(), error);
				
				mLoginHelper.ClearUserLoginData(userInputAccount, appID);
			}
		}

		@Override
		public void OnRefreshPictureData(String userInputAccount,
				byte[] picData, int error)
		{
			// Only a successful refresh shows the new picture; errors are dropped silently.
			if (error == 0)
			{
				QQXLHD.this.m_LibControl.WtLoginShowVerifyCode(mLoginHelper
						.GetPictureData(userInputAccount));
			}
		}
	};
};
