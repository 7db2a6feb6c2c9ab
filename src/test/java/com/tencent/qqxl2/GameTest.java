package com.tencent.qqxl2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.component.plugin.CorePlugin;
import com.tencent.component.plugin.PluginManager;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.qqgamemi.QmiCorePluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oicq.wlogin_sdk.request.ErrMsg;
import oicq.wlogin_sdk.request.WUserSigInfo;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Same list object the shadow appends to, so clearing it here clears the record.
     */
    private static final List<String> calls = ShadowQQXLHDNativeLib.calls;
    private ActivityController<QQXLHD> controller;
    private QQXLHD activity;

    @Before
    public void launch() {
        // Static state in the shadow and the platform doubles outlives a test, so it is reset
        // before each launch.
        calls.clear();
        ShadowQQXLHDNativeLib.uin = 0;
        ShadowQQXLHDNativeLib.serverId = 0;
        WGPlatform.setAccountForTest(null, null, null);
        APMidasPayAPI.setOutcomeForTest(0, false);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tencent.qqxl2");
        // setup() takes the activity through create, start and resume, so every test begins with
        // it in the foreground.
        controller = Robolectric.buildActivity(QQXLHD.class, launcher).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Finishes the lifecycle; idle(0) then runs anything those callbacks posted.
        controller.pause().stop().destroy();
        idle(0);
    }

    private static void idle(long millis) {
        // Runs tasks due within the given time and advances the simulated clock; idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startEngine() {
        // After 4.5 s the splash has given way to the game view, which tests that touch the
        // engine's views need.
        idle(4500);
    }

    /** Sends a message as the engine does: msg_type and the case's own keys in the data bundle. */
    private static void send(int type, Object... keysAndValues) {
        Bundle data = new Bundle();
        data.putInt("msg_type", type);
        // Arguments come in key/value pairs. Integers and byte arrays keep their types, and any
        // other value is cast to String, so another type throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                data.putInt(key, (Integer) value);
            } else if (value instanceof byte[]) {
                data.putByteArray(key, (byte[]) value);
            } else {
                data.putString(key, (String) value);
            }
        }
        // The message's what field is left at its default; the type travels only in msg_type, and
        // idle(0) delivers it before send returns.
        Message msg = MainHandler.mainhandler_instance.obtainMessage();
        msg.setData(data);
        msg.sendToTarget();
        idle(0);
    }

    private static CorePlugin readyOverlay() throws InterruptedException {
        // Polls every 10 ms for up to 2 s; if init never finishes, the lookup below can give null.
        for (int i = 0; i < 200 && !QmiCorePluginManager.getInstance().isPlatformInitDone(); i++) {
            Thread.sleep(10);
        }
        return (CorePlugin) PluginManager.getInstance(null).getPlugin("com.tencent.qqgamemi.plugin.core");
    }

    private static void waitForCalls(int count) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s for the engine call made from the HTTP reply, then idles
        // so anything it posted to the main looper runs.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
        }
        idle(0);
    }

    @Test
    public void launchHandsPathsToEngineAndShowsSplashThenGameView() {
        // The first three engine calls hand over the APK path, the files directory and its
        // QQXLHD_Cache subdirectory of the cache dir, in that order.
        assertTrue(calls.get(0).startsWith("GameSetApkPath("));
        assertTrue(calls.get(1).startsWith("GameSetLocalFilePath(" + activity.getFilesDir().getAbsolutePath()));
        assertEquals("GameSetGameCachePath(" + activity.getCacheDir().getAbsolutePath() + "/QQXLHD_Cache)", calls.get(2));
        assertTrue(activity.findViewById(android.R.id.content) instanceof View);
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
        // No game view exists while the splash image is the content.
        assertNull(activity.GetGameView());

        startEngine();
        assertTrue(activity.GetGameView().getParent() instanceof RelativeLayout);
        // A down touch at (10, 20) reaches the engine as action 0 with the same coordinates.
        activity.GetGameView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        assertEquals("GameTouchEvent(0, 10.0, 20.0)", calls.get(calls.size() - 1));
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // before the engine starts there is no dialog to show
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        startEngine();
        // onKeyDown returns false even when it opens the dialog.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_exit_game), shadowOf(dialog).getMessage());
        // The negative button closes the dialog without finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        // a repeat of a held key opens nothing more
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 0, 1));
        // The same dialog object still being the latest means the event with repeat count 1 opened
        // none.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so any work the positive button posted has run before the check.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundPausesEngineAndMusicAndResumesOnReturn() throws Exception {
        // The listener is installed before any player exists, so players.get(0) is the background
        // music player.
        List<MediaPlayer> players = playerLog();
        // PlayMp3Music plays from the cache directory; the missing-file case in the music test
        // starts nothing.
        writeCacheFile("bgm.mp3");
        MusicManager.music_instance.PlayMp3Music("bgm.mp3", true);
        CorePlugin overlay = readyOverlay();
        // Drops the commands sent during startup, so only the lifecycle ones are compared.
        overlay.commands.clear();

        controller.pause();
        // Advances 20 ms so work the pause posted has run before the checks.
        idle(20);
        assertTrue(calls.contains("GamePause()"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        assertFalse(QQXLHDApp.getSelf().isAppFront());

        controller.resume();
        assertTrue(calls.contains("GameResume()"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // One pause/resume cycle yields exactly these two overlay commands, background then
        // foreground.
        assertEquals(List.of("qmi.onGameEnterBackground", "qmi.onGameEnterForeground"), overlay.commands);

        // a resume without a trip to the background does not resume the engine again
        calls.clear();
        // No idle runs between this pause and resume, unlike the cycle above.
        controller.pause().resume();
        assertFalse(calls.contains("GameResume()"));
    }

    private static List<MediaPlayer> playerLog() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records each player as it is created; the provider gives every source a 1000 ms duration
        // and no preparation delay, so players prepare at once.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return players;
    }

    private static void writeCacheFile(String name) throws Exception {
        // mkdirs returns quietly when the directory exists; three bytes are enough because the
        // shadow player does not decode content.
        File dir = new File(QQXLHD.s_gameCachePath);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[] {1, 2, 3});
        }
    }

    @Test
    public void musicPlaysFromCachePausesResumesAndClampsVolume() throws Exception {
        List<MediaPlayer> players = playerLog();
        MusicManager music = MusicManager.music_instance;

        music.PlayMp3Music("missing.mp3", false);
        // A missing file either creates no player or leaves it unstarted.
        assertTrue(players.isEmpty() || shadowOf(players.get(0)).getState() != ShadowMediaPlayer.State.STARTED);
        players.clear();

        writeCacheFile("theme.mp3");
        music.PlayMp3Music("theme.mp3", true);
        MediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());

        music.ResumeMp3Music();
        music.PauseMp3Music();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        music.ResumeMp3Music();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // Volume is clamped to 0..1: 1.5 becomes 1, -0.2 becomes 0 and 0.4 passes through.
        music.SetVolume(1.5f);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        music.SetVolume(-0.2f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
        music.SetVolume(0.4f);
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0f);

        // a new tune replaces the one playing
        writeCacheFile("battle.mp3");
        music.PlayMp3Music("battle.mp3", false);
        // END shows the previous player was released when the new tune started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void textEditShowsTypedTextToEngineAndHides() {
        startEngine();
        // Type 10 shows the edit box: textbox type 1 is numeric, with max length 4 and max value
        // 5000, at (30, 40), sized 200×50 and prefilled with 12.
        send(10, "msg_textboxtype", 1, "msg_maxlength", 4, "msg_maxvalue", 5000, "msg_posX", 30, "msg_posY", 40,
                "msg_width", 200, "msg_height", 50, "msg_curtext", "12");
        RelativeLayout layout = (RelativeLayout) activity.GetGameView().getParent();
        // The edit box is the layout's second child, after the game view.
        EditText edit = (EditText) layout.getChildAt(1);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertEquals(30, ((RelativeLayout.LayoutParams) edit.getLayoutParams()).leftMargin);
        assertEquals(50, edit.getLayoutParams().height);
        assertEquals("OnTextEditChanged(12)", calls.get(calls.size() - 1));

        // 9999 is above max value 5000, so the box holds 5000 and that is what the engine is told.
        edit.setText("9999");
        assertEquals("5000", edit.getText().toString());
        assertEquals("OnTextEditChanged(5000)", calls.get(calls.size() - 1));
        // Six digits are cut to the max length of 4.
        edit.setText("123456");
        assertEquals("1234".length(), edit.getText().length());

        // Type 2 turns the same box into a password field; a child count still at 2 shows no
        // second box was added.
        send(10, "msg_textboxtype", 2, "msg_maxlength", 8, "msg_curtext", "");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertEquals(2, layout.getChildCount());

        // Type 11 hides the box.
        send(11);
        assertEquals(View.GONE, edit.getVisibility());
    }

    @Test
    public void screenNotFitDialogEndsTheGame() {
        startEngine();
        // Type 14 raises a dialog that cannot be cancelled and whose positive button finishes the
        // activity.
        send(14);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_screennotfix_exit_game), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payCreditsOnlyPaidAmountsAndReturnsToStartWhenLoginIsNeeded() {
        startEngine();
        // payEnvTest 1 makes the payment request use the SDK's test environment.
        ShadowQQXLHDNativeLib.payEnvTest = 1;
        // Type 1001 starts a payment; with the reset outcome of 0 paid and no login needed,
        // nothing is credited.
        send(1001, "userId", "u1", "userKey", "k1", "zoneid", "3", "pfid", "pf1");
        assertEquals("test", APMidasPayAPI.env);
        assertEquals("3", APMidasPayAPI.lastRequest.zoneId);
        assertEquals(R.drawable.sample_yuanbao, APMidasPayAPI.lastRequest.resId);
        assertFalse(calls.toString().contains("UpdateMoneyInGame"));

        // A paid amount of 60 reaches the engine as UpdateMoneyInGame(60).
        APMidasPayAPI.setOutcomeForTest(60, false);
        send(1001, "userId", "u1", "userKey", "k1", "zoneid", "3", "pfid", "pf1");
        assertTrue(calls.contains("UpdateMoneyInGame(60)"));

        // With the login-needed flag set, the engine is sent back to its start.
        APMidasPayAPI.setOutcomeForTest(0, true);
        send(1001, "userId", "u1", "userKey", "k1", "zoneid", "3", "pfid", "pf1");
        assertTrue(calls.contains("ExitGameToStart()"));
        // Reset here because launch() does not reset payEnvTest.
        ShadowQQXLHDNativeLib.payEnvTest = 0;
    }

    @Test
    public void loginFailsWithoutAccountThenLogsInSwitchesAndCharges() {
        startEngine();
        // Type 1002 logs in; with no account the engine gets -1 and empty ids, and a failure toast
        // is shown.
        send(1002);
        assertEquals("OnThirdPartyLoginResult(-1, , )", calls.get(calls.size() - 1));
        assertEquals(activity.getString(R.string.thrid_party_loginfail), ShadowToast.getTextOfLatestToast());

        WGPlatform.setAccountForTest("open1", "token1", "pf1");
        // Type 1007 with an account set reports 0 with the open id and token.
        send(1007);
        assertEquals("OnThirdPartyLoginResult(0, open1, token1)", calls.get(calls.size() - 1));

        // Type 1003 charges with the logged-in account: server id 12 becomes zone "12", and open
        // id, key and pf come from the account.
        send(1003, "msg_login_serverid", 12, "msg_role_name", "hero");
        assertEquals("open1", APMidasPayAPI.lastRequest.openId);
        assertEquals("token1", APMidasPayAPI.lastRequest.openKey);
        assertEquals("12", APMidasPayAPI.lastRequest.zoneId);
        assertEquals("pf1", APMidasPayAPI.lastRequest.pf);
    }

    @Test
    public void weixinInviteResultReachesEngine() {
        startEngine();
        // Type 1004 shares the image with its title and description, then the engine gets result
        // 0.
        send(1004, "msg_image_data", new byte[] {7, 8}, "msg_image_title", "invite", "msg_image_desc", "come");
        assertEquals("invite", WGPlatform.shares.get(WGPlatform.shares.size() - 1));
        assertEquals("OnWeixinInviteReuslt(0)", calls.get(calls.size() - 1));
    }

    @Test
    public void floatButtonAndGameInfoReachOverlay() throws Exception {
        startEngine();
        CorePlugin overlay = readyOverlay();
        // Type 1006 hides the overlay and 1005 shows it.
        send(1006);
        assertFalse(overlay.shown);
        send(1005);
        assertTrue(overlay.shown);

        // Type 1010 reads the server id from the native library and passes it to the overlay as
        // game info.
        ShadowQQXLHDNativeLib.serverId = 9;
        send(1010);
        assertEquals(9, overlay.gameInfo.getInt("serverId"));
    }

    @Test
    public void notificationOpensTheGame() {
        // Type 1008 needs no startEngine: the notification is posted during the splash.
        send(1008, "msg_notify_title", "Boss", "msg_notify_text", "The boss is up");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by an id equal to R.drawable.icon.
        Notification notification = shadowOf(manager).getNotification(R.drawable.icon);
        assertEquals("Boss", shadowOf(notification).getContentTitle());
        assertEquals("The boss is up", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(QQXLHD.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void uinByOpenIdSignsRequestAndReportsEachOutcome() throws Exception {
        // Arrays let the handler lambda read the status and body the test sets and hand back the
        // query it received.
        String[] reply = new String[2];
        String[] query = new String[1];
        // Port 0 picks a free port, read back when building the template.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uin", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            byte[] body = reply[1].getBytes("UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The template's four %s slots take the time, the app id, the signature and the open id.
        String template = "http://127.0.0.1:" + server.getAddress().getPort() + "/uin?stime=%s&appid=%s&sign=%s&openid=%s";
        calls.clear();
        try {
            reply[0] = "200";
            reply[1] = "{\"ret\":0,\"uin\":\"10086\"}";
            // The reply is handled off the main looper, so the test polls with waitForCalls rather
            // than idling.
            send(1017, "openid", "open1", "accessToken", "t", "url_template", template);
            waitForCalls(1);
            assertEquals(List.of("OnOpenTo2UinSuc(10086)"), calls);
            // The signature is the lower-case MD5 of the fixed key string followed by the stime
            // sent, so it is recomputed from the query.
            String stime = query[0].split("&")[0].substring("stime=".length());
            assertTrue(query[0].endsWith("&sign=" + MD5Util.MD5("YOUR_TO2_API_KEY" + stime).toLowerCase() + "&openid=open1"));

            // A ret other than 0 counts as failure and shows the login-fail toast.
            reply[1] = "{\"ret\":5}";
            send(1017, "openid", "open1", "accessToken", "t", "url_template", template);
            waitForCalls(2);
            assertEquals("OnOpenTo2UinFailed()", calls.get(1));
            assertEquals(activity.getString(R.string.thrid_party_loginfail), ShadowToast.getTextOfLatestToast());

            // An HTTP 500 fails too; the toast count of 2 shows each failure adds a toast.
            reply[0] = "500";
            send(1017, "openid", "open1", "accessToken", "t", "url_template", template);
            waitForCalls(3);
            assertEquals("OnOpenTo2UinFailed()", calls.get(2));
            assertEquals(2, ShadowToast.shownToastCount());

            // a reply that is not JSON is a failure too
            reply[0] = "200";
            reply[1] = "busy";
            send(1017, "openid", "open1", "accessToken", "t", "url_template", template);
            waitForCalls(4);
            assertEquals("OnOpenTo2UinFailed()", calls.get(3));
            assertEquals(3, ShadowToast.shownToastCount());
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server bound.
            server.stop(0);
        }
    }

    @Test
    public void ticketLoginOutcomesReachEngine() {
        // Only the vkey is filled; on success it becomes the activity's m_vkey.
        WUserSigInfo sig = new WUserSigInfo();
        sig._vkey = "vk".getBytes();
        // Seeds the picture and error message that the listener reads from the helper.
        QQXLHD.mLoginHelper.pictures.put("10001", new byte[] {5});
        QQXLHD.mLoginHelper.lastErrMsg = new ErrMsg("bad password");

        // Result 2 asks for a verify code with the stored picture [5]; result 0 below is success,
        // passing the vkey bytes [118, 107].
        activity.mWtloginListener.OnGetStWithPasswd("10001", 77, 1, 0, "pw", sig, 2);
        assertEquals("WtLoginShowVerifyCode([5])", calls.get(calls.size() - 1));
        activity.mWtloginListener.OnGetStWithPasswd("10001", 77, 1, 0, "pw", sig, 0);
        assertTrue(calls.get(calls.size() - 1).startsWith("WtLoginSuccess(10001, [118, 107]"));
        assertEquals("vk", new String(activity.m_vkey));

        // A no-password result of -1000 and a picture refresh with result 1 add no engine call.
        int before = calls.size();
        activity.mWtloginListener.OnGetStWithoutPasswd("10001", 77, 0, 1, 0, sig, -1000);
        activity.mWtloginListener.OnRefreshPictureData("10001", null, 1);
        assertEquals(before, calls.size());

        // Result 1 reports the stored error message together with the code.
        activity.mWtloginListener.OnGetStWithoutPasswd("10001", 88, 0, 1, 0, sig, 1);
        assertEquals("WtLoginFailed(bad password, 1)", calls.get(calls.size() - 1));
        activity.mWtloginListener.OnCheckPictureAndGetSt("10001", null, sig, 3);
        // By now the helper has cleared the ticket for app 88 and then for WTLOGIN_APP_ID.
        assertEquals(List.of("10001:88", "10001:" + QQXLHD.WTLOGIN_APP_ID), QQXLHD.mLoginHelper.cleared);
        // Refresh result 0 shows the stored picture again.
        activity.mWtloginListener.OnRefreshPictureData("10001", null, 0);
        assertEquals("WtLoginShowVerifyCode([5])", calls.get(calls.size() - 1));
    }

    @Test
    public void browserUrlCarriesEncryptedUinVkeyAndServer() throws Exception {
        ShadowQQXLHDNativeLib.uin = 123456;
        ShadowQQXLHDNativeLib.serverId = 7;
        // With no vkey the field is empty.
        activity.OpenQQBrowserActivityUrl("http://game.example/page");
        assertEquals("uin=123456&vkey=&serverid=7", openedParam());

        // The vkey bytes appear as text in the plain query.
        activity.m_vkey = "abc".getBytes();
        activity.OpenQQBrowserActivityUrl("http://game.example/page");
        assertEquals("uin=123456&vkey=abc&serverid=7", openedParam());
    }

    private String openedParam() throws Exception {
        // The URL is opened for a result under the open-url request code.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QQXLHD.START_ACTIVITY_REQUEST_TYPE_OPEN_URL, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        String url = started.intent.getDataString();
        assertTrue(url.startsWith("http://game.example/page?param="));
        // The value after the first '=' is URL-decoded, Base64-decoded and then AES/ECB-decrypted
        // with Cryptor.MD5Key to recover the plain query.
        String packed = URLDecoder.decode(url.substring(url.indexOf('=') + 1), "UTF-8");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Cryptor.MD5Key, "AES"));
        return new String(cipher.doFinal(android.util.Base64.decode(packed, 0)), "UTF-8");
    }
}
