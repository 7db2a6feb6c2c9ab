/*
 * Loads the native engine library when the class is first used. It exposes the native entry points
 * the Java side calls, such as paths, pause and resume, login results, and surface and touch
 * events. It also has Java methods the engine calls back to open a URL or to pause and resume the
 * music. The constructor publishes the instance through lib_instance. The view, the channel
 * manager and the edit box all call through that field, so an instance has to be built before any
 * of them run.
 */
package com.tencent.qqxl2;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

/**
 * JNI bridge to the native game engine (libqqxlhd). The engine's requests to Java reach the
 * MainHandler created here, on the main looper.
 */
public class QQXLHDNativeLib
{
	static
	{
		// Loading in the static initializer binds the native methods before any instance can
		// exist; if the library is missing, the class fails to load.
		System.loadLibrary("qqxlhd");
	}

	/**
	 * Overwritten by each constructor call, so it holds the most recently built instance and is
	 * null before the first one.
	 */
	public static QQXLHDNativeLib lib_instance = null;

	public QQXLHDNativeLib()
	{
		lib_instance = this;
		// The handler is bound to the main looper, so what it handles runs on the UI thread
		// whichever thread built this object.
		new MainHandler(Looper.getMainLooper());
	}

	// 打开网页
	public void OpenUrl(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Started with QQXLHD's request code so the activity can tell this return apart from its
		// other activity results.
		QQXLHD.activity_instance.startActivityForResult(intent, QQXLHD.START_ACTIVITY_REQUEST_TYPE_OPEN_URL);
	}

	// 暂停背景音乐
	public void stopSound()
	{
		// Goes through MusicManager's static instance, so it depends on that instance already
		// existing.
		MusicManager.music_instance.PauseMp3Music();
	}

	// 恢复背景音乐
	public void resumeSound()
	{
		MusicManager.music_instance.ResumeMp3Music();
	}

	public native void GameSetApkPath(String path);
	public native void GameSetLocalFilePath(String path);
	public native void GameSetGameCachePath(String path);
	public native long GameGetUin();
	public native int GameGetServerID();
	public native void GamePause();
	public native void GameResume();
	public native void UpdateMoneyInGame(int money);
	public native void ExitGameToStart();
	public native void OnWeixinInviteReuslt(int result);
	public native void WtLoginShowVerifyCode(byte[] picData);
	public native void WtLoginSuccess(String account, byte[] vkey, byte[] userA8, byte[] userStSig, byte[] sKey);
	public native void WtLoginFailed(String errMsg, int error);
	public native int IsPayEnvTest();
	public native void OnOpenTo2UinSuc(long uin);
	public native void OnOpenTo2UinFailed();
	public native void OnTextEditChanged(String text);
	public native void OnThirdPartyLoginResult(int flag, String openId, String accessToken);
	public native void GameSurfaceCreated();
	public native void GameSurfaceChanged(int width, int height);
	public native void GameDrawFrame();
	public native void GameTouchEvent(int action, float x, float y);
}
