package com.tencent.qqxl2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine libqqxlhd (not rebuilt): a Robolectric shadow of the JNI
 * bridge. It keeps each call it is handed, as "Name(args)", and answers uin, server id and pay
 * environment with the values a run sets.
 */
@Implements(QQXLHDNativeLib.class)
public class ShadowQQXLHDNativeLib {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static long uin = 0;
    public static int serverId = 0;
    public static int payEnvTest = 0;

    /**
     * The empty body replaces QQXLHDNativeLib's static initializer, and Robolectric skips the
     * original, so nothing the real class sets up statically runs under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Calls meant for the native engine are only recorded here. Arrays.deepToString prints byte
     * arrays as element lists, and cutting its brackets turns ("a", 5) into "Name(a, 5)".
     */
    private static void handed(String name, Object... args) {
        String text = Arrays.deepToString(args);
        calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
    }

    @Implementation
    protected void GameSetApkPath(String path) {
        handed("GameSetApkPath", path);
    }

    @Implementation
    protected void GameSetLocalFilePath(String path) {
        handed("GameSetLocalFilePath", path);
    }

    @Implementation
    protected void GameSetGameCachePath(String path) {
        handed("GameSetGameCachePath", path);
    }

    @Implementation
    protected long GameGetUin() {
        return uin;
    }

    @Implementation
    protected int GameGetServerID() {
        return serverId;
    }

    @Implementation
    protected void GamePause() {
        handed("GamePause");
    }

    @Implementation
    protected void GameResume() {
        handed("GameResume");
    }

    @Implementation
    protected void UpdateMoneyInGame(int money) {
        handed("UpdateMoneyInGame", money);
    }

    @Implementation
    protected void ExitGameToStart() {
        handed("ExitGameToStart");
    }

    @Implementation
    protected void OnWeixinInviteReuslt(int result) {
        handed("OnWeixinInviteReuslt", result);
    }

    @Implementation
    protected void WtLoginShowVerifyCode(byte[] picData) {
        handed("WtLoginShowVerifyCode", picData);
    }

    @Implementation
    protected void WtLoginSuccess(String account, byte[] vkey, byte[] userA8, byte[] userStSig, byte[] sKey) {
        handed("WtLoginSuccess", account, vkey, userA8, userStSig, sKey);
    }

    @Implementation
    protected void WtLoginFailed(String errMsg, int error) {
        handed("WtLoginFailed", errMsg, error);
    }

    @Implementation
    protected int IsPayEnvTest() {
        return payEnvTest;
    }

    @Implementation
    protected void OnOpenTo2UinSuc(long uinValue) {
        handed("OnOpenTo2UinSuc", uinValue);
    }

    @Implementation
    protected void OnOpenTo2UinFailed() {
        handed("OnOpenTo2UinFailed");
    }

    @Implementation
    protected void OnTextEditChanged(String text) {
        handed("OnTextEditChanged", text);
    }

    @Implementation
    protected void OnThirdPartyLoginResult(int flag, String openId, String accessToken) {
        handed("OnThirdPartyLoginResult", flag, openId, accessToken);
    }

    @Implementation
    protected void GameSurfaceCreated() {
        handed("GameSurfaceCreated");
    }

    @Implementation
    protected void GameSurfaceChanged(int width, int height) {
        handed("GameSurfaceChanged", width, height);
    }

    @Implementation
    protected void GameDrawFrame() {
        handed("GameDrawFrame");
    }

    @Implementation
    protected void GameTouchEvent(int action, float x, float y) {
        handed("GameTouchEvent", action, x, y);
    }
}
