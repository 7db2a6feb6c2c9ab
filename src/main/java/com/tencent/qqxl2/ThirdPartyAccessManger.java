/*
 * Ties the game to the WGPlatform login, share and pay calls and to the QmiSdkApi float button.
 * The lazily built singleton registers itself as the platform observer. Login and share results
 * come back through OnLoginNotify and OnShareNotify and are passed to the native engine or the
 * activity. The game's background, foreground and server choice are forwarded to the overlay.
 * Several methods go through QQXLHD.activity_instance or QQXLHDNativeLib.lib_instance, so both
 * have to be set before those methods are called.
 */
package com.tencent.qqxl2;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.qqgamemi.QmiSdkApi;

/**
 * This build's channel: login, share and pay go through the msdk platform, the float button
 * through the game overlay.
 */
public class ThirdPartyAccessManger implements WGPlatformObserver
{
	private static ThirdPartyAccessManger s_instance = null;

	public static synchronized ThirdPartyAccessManger getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new ThirdPartyAccessManger();
			// The observer is registered only while the instance is first built inside the
			// synchronized getter, so it happens once however many threads call getInstance.
			WGPlatform.WGSetObserver(s_instance);
		}
		return s_instance;
	}

	// 登录结果交给游戏引擎, 失败时提示
	@Override
	public void OnLoginNotify(LoginRet ret)
	{
		QQXLHDNativeLib.lib_instance.OnThirdPartyLoginResult(ret.flag, ret.open_id, ret.access_token);
		// Flag 0 counts as success; the engine gets every result, and the toast appears only for a
		// non-zero flag.
		if (ret.flag != 0)
		{
			Toast.makeText(QQXLHD.activity_instance, R.string.thrid_party_loginfail, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void OnShareNotify(ShareRet ret)
	{
		// Only the flag is passed on; the rest of ShareRet is dropped.
		QQXLHD.activity_instance.OnWeixinInviteReuslt(ret.flag);
	}

	public void OpenLoginPage()
	{
		WGPlatform.WGLogin();
	}

	public void onSwitchAccount()
	{
		// Logout comes before login, and the new login's result reaches the engine through
		// OnLoginNotify.
		WGPlatform.WGLogout();
		OpenLoginPage();
	}

	public void OpenChargePage(int serverId, String roleName)
	{
		LoginRet ret = new LoginRet();
		// WGGetLoginRecord fills the empty LoginRet with the stored login. Its open id, access
		// token and pf become the pay arguments, and the server id becomes the zone id as a
		// decimal string, so 12 gives "12".
		WGPlatform.WGGetLoginRecord(ret);
		QQXLHD.activity_instance.MidasPay(ret.open_id, ret.access_token, String.valueOf(serverId), ret.pf);
	}

	public void showFloatButton()
	{
		QmiSdkApi.showQMi(QQXLHD.activity_instance, "Android");
	}

	public void hideFloatButton()
	{
		QmiSdkApi.hideQMi(QQXLHD.activity_instance);
	}

	// 选服后把游戏信息告诉悬浮窗
	public void onSelectedLoginServer()
	{
		Bundle gameInfo = new Bundle();
		// The server id is read from the engine when this runs, so the overlay gets whatever
		// server the engine holds at that moment.
		gameInfo.putInt("serverId", QQXLHDNativeLib.lib_instance.GameGetServerID());
		QmiSdkApi.notifyQmiService(QQXLHD.activity_instance, QmiSdkApi.QmiOperation.OPERATION_UPDATE_GAMEINFO, gameInfo);
	}

	/**
	 * Background here pairs with OnGameResume for foreground, not with onResume.
	 */
	public void onPause()
	{
		QmiSdkApi.onGameEnterBackground();
	}

	public void OnGameResume()
	{
		QmiSdkApi.onGameEnterForeground();
	}

	public void onResume()
	{
		// 此渠道在恢复时无需处理
	}

	// 此渠道不显示选项菜单
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}
}
