package com.tencent.msdk.api;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the msdk sign-in and share platform (outside SDK, not rebuilt). A login fails
 * unless a test's own call set an account; a share is recorded and answered as sent.
 */
public class WGPlatform {
    private static WGPlatformObserver observer;
    private static LoginRet testAccount = null;
    private static LoginRet loginRecord = null;
    /** The titles of the shares sent, in order. */
    public static final List<String> shares = new ArrayList<String>();

    /** Only tests call this: the account the next login signs in with (null: logins fail). */
    public static void setAccountForTest(String openId, String accessToken, String pf) {
        testAccount = null;
        if (openId != null) {
            testAccount = new LoginRet();
            testAccount.flag = 0;
            testAccount.open_id = openId;
            testAccount.access_token = accessToken;
            testAccount.pf = pf;
        }
    }

    /** This stand-in hosts a single game activity, so no launch is a different one. */
    public static boolean IsDifferentActivity(Activity activity) {
        return false;
    }

    public static void Initialized(Activity activity, MsdkBaseInfo baseInfo) {
    }

    public static void handleCallback(Intent intent) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void onDestory(Activity activity) {
    }

    public static void WGSetObserver(WGPlatformObserver platformObserver) {
        observer = platformObserver;
    }

    public static void WGLogin() {
        loginRecord = testAccount;
        LoginRet ret = new LoginRet();
        WGGetLoginRecord(ret);
        observer.OnLoginNotify(ret);
    }

    public static void WGLogout() {
        loginRecord = null;
    }

    public static void WGGetLoginRecord(LoginRet ret) {
        if (loginRecord != null) {
            ret.flag = loginRecord.flag;
            ret.open_id = loginRecord.open_id;
            ret.access_token = loginRecord.access_token;
            ret.pf = loginRecord.pf;
        }
    }

    public static void WGSendToWeixin(String title, String desc, String mediaTagName, byte[] thumbImgData,
                                      int thumbImgDataLen, String messageExt) {
        shares.add(title);
        observer.OnShareNotify(new ShareRet());
    }
}
