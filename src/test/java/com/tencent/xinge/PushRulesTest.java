/*
 * Exercises push SDK rules that run locally under Robolectric, with no push server: app-key
 * filtering of received messages, refusal to start, frame decoding from a byte buffer, token
 * loading from preferences, notification builder storage, and the statistics events. Delivery is
 * judged from the app's recorded broadcasts after the main looper has run. Frames are built
 * encrypted and then fed to the decoder in chunks, as they would arrive from a socket. The
 * statistics test reads what the SDK posts to a local StatsServer, polling with
 * PushTest.waitUntil.
 */
package com.tencent.xinge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.xinge.common.MessageHelper;
import com.tencent.xinge.common.buffer.Buffer;
import com.tencent.xinge.core.msg.external.DeviceRegistrationResult;
import com.tencent.xinge.core.msg.external.ExternalMsg;
import com.tencent.xinge.core.msg.internal.MessageEvent;
import com.tencent.xinge.core.push.DeviceToken;
import com.tencent.xinge.core.security.RC4;
import com.tencent.xinge.server.StatsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The SDK's rules and error paths that need no push server. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * JUnit builds a new instance for each test and Robolectric a new application for each, so
     * broadcasts and preferences recorded in one test do not carry into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs whatever the SDK posted to the main looper, then counts every receive-action broadcast
     * sent since the test began; the count is cumulative, so a second call includes the first
     * call's broadcasts.
     */
    private int deliveredMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> XPushConstants.ACTION_PUSH_MESSAGE_RECEIVE.equals(i.getAction())).count();
    }

    @Test
    public void messagesForAnotherAppKeyOrWithoutOneAreDropped() throws Exception {
        // Only messages whose ky field equals this key should reach the app.
        XPushConfig.setAppKey(app, "KEY1");
        MessageEvent event = new MessageEvent();
        event.mtype = 1;
        // The same JSONObject is reused: put and remove change it in place, so each event.msg is a
        // snapshot of its state at that point.
        JSONObject msg = new JSONObject().put("msgid", "r1").put("mtype", 1).put("content", "c");
        event.msg = msg.put("ky", "OTHER").toString();
        MessageHelper.handleReceiveMessage(app, event);
        // A message with no ky at all is treated like one for another key.
        msg.remove("ky");
        event.msg = msg.toString();
        MessageHelper.handleReceiveMessage(app, event);
        assertEquals(0, deliveredMessages());

        // With the matching key the cumulative count goes from 0 to 1, so exactly this one message
        // was delivered.
        event.msg = msg.put("ky", "KEY1").toString();
        MessageHelper.handleReceiveMessage(app, event);
        assertEquals(1, deliveredMessages());
    }

    @Test
    public void startIsRefusedWithoutAPermissionOrWhenPushIsDisabled() {
        // Edits the package's manifest permissions in place; dropping ACCESS_WIFI_STATE alone is
        // enough to make start refuse.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] granted = info.requestedPermissions;
        info.requestedPermissions = Arrays.stream(granted)
                .filter(p -> !p.equals(android.Manifest.permission.ACCESS_WIFI_STATE)).toArray(String[]::new);
        assertFalse(XPush.start(app));
        // Puts the full list back so the second refusal can only come from the disabled flag.
        info.requestedPermissions = granted;

        XPushConfig.setPushEnable(false);
        // The finally turns push back on even if the assertion fails, so a failure does not leave
        // push disabled for what runs next.
        try {
            assertFalse(XPush.start(app));
        } finally {
            XPushConfig.setPushEnable(true);
        }
        // Neither refused start may have launched the push service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Grows a Buffer that starts at 4 bytes by appending each part at the write index; a part
     * longer than the free space relies on ensureWritableBytes to enlarge the raw array before the
     * copy.
     */
    private static Buffer received(byte[]... parts) {
        Buffer buffer = new Buffer(4);
        for (byte[] part : parts) {
            buffer.ensureWritableBytes(part.length);
            System.arraycopy(part, 0, buffer.getRawBuffer(), buffer.getWriteIndex(), part.length);
            buffer.advanceWriteIndex(part.length);
        }
        return buffer;
    }

    /**
     * Builds one frame: a type byte of 4, the encrypted content's length as a big-endian short
     * (ByteBuffer's default order), then the encrypted JSON; those 3 header bytes are why the
     * allocation is the content length plus 3.
     */
    private static byte[] frame(String json) throws Exception {
        byte[] content = new RC4("RC4_DECRYPT_KEY_PLACEHOLDER").encrypt(json.getBytes("UTF-8"));
        return ByteBuffer.allocate(content.length + 3).put((byte) 4).putShort((short) content.length).put(content).array();
    }

    @Test
    public void shortFramesWaitForTheRestAndMalformedOnesDecodeInvalid() throws Exception {
        byte[] whole = frame("{\"t\":1,\"st\":0,\"dt\":\"tok\"}");
        // Ten bytes hold the 3-byte header and only part of the content, so decode must return
        // null rather than a message.
        Buffer buffer = received(Arrays.copyOf(whole, 10));
        assertNull(ExternalMsg.decode(buffer));

        // The rest of the first frame plus a whole second frame: decode should take them one per
        // call, in order.
        buffer = received(Arrays.copyOf(whole, 10), Arrays.copyOfRange(whole, 10, whole.length), frame("{\"t\":3,\"st\":0}"));
        assertEquals("tok", ((DeviceRegistrationResult) ExternalMsg.decode(buffer)).dt);
        assertEquals(ExternalMsg.DEVICE_LOGIN_RESULT_TYPE, ExternalMsg.decode(buffer).getType());
        // Nothing readable remains, so the two decodes consumed both frames exactly.
        assertFalse(buffer.readable());

        // Content that is not JSON, or JSON with an unknown t, decodes to the shared INVALID
        // instance, unlike a short frame, which gives null.
        assertSame(ExternalMsg.INVALID, ExternalMsg.decode(received(frame("not json"))));
        assertSame(ExternalMsg.INVALID, ExternalMsg.decode(received(frame("{\"t\":99}"))));
        // A single byte of 1, with no length header, decodes as a heartbeat.
        assertEquals(ExternalMsg.HEARTBEAT_TYPE, ExternalMsg.decode(received(new byte[] {1})).getType());
    }

    @Test
    public void aTokenLoadsWithoutAnImeiButNotWhenItsChecksumFails() {
        // The ui and dt entries edited below are read from the prefs file this save writes.
        DeviceToken.saveToPrefernce(app, DeviceToken.getInstance("token-1", "imei-1", "mac-1", "aid-1"));
        assertEquals("token-1", DeviceToken.loadFromPreference(app).getToken());

        SharedPreferences prefs = app.getSharedPreferences("com.tencent.push.pg", Context.MODE_PRIVATE);
        String imei = prefs.getString("ui", null);
        // With ui removed the token still loads, so that entry is not needed for it.
        prefs.edit().remove("ui").commit();
        assertEquals("token-1", DeviceToken.loadFromPreference(app).getToken());
        prefs.edit().putString("ui", imei).commit();
        String stored = prefs.getString("dt", null);
        // Replaces the last character of the stored dt value with 0 so the load's check on it
        // fails; the token then comes back null while the imei still loads.
        prefs.edit().putString("dt", stored.substring(0, stored.length() - 1) + "0").commit();
        DeviceToken loaded = DeviceToken.loadFromPreference(app);
        assertNull(loaded.getToken());
        assertEquals("imei-1", loaded.getImei());
    }

    @Test
    public void savedNotificationBuildersComeBack() throws Exception {
        // Each setter returns the builder, so the chain and the next line configure the one object
        // held in custom.
        CustomPushNotificationBuilder custom = new CustomPushNotificationBuilder()
                .setLayoutId(11).setLayoutTitleId(12).setLayoutTextId(13).setLayoutIconId(14);
        custom.setIcon(15).setDefaults(2).setFlags(16).setTitle("custom title");
        XPush.setNotificationBuilder(app, 7, custom);
        XPush.setNotificationBuilder(app, 8, new BasicPushNotificationBuilder().setFlags(32));
        // Id 0 is accepted by the call but reads back as null below.
        XPush.setNotificationBuilder(app, 0, custom);

        PushNotificationBuilder restored = XPush.getNotificationBuilder(app, 7);
        assertEquals("custom", restored.getType());
        // Rather than comparing objects, both builders are encoded to JSON and the text compared,
        // so every field encode writes must survive the save and load.
        JSONObject saved = new JSONObject();
        custom.encode(saved);
        JSONObject back = new JSONObject();
        restored.encode(back);
        assertEquals(saved.toString(), back.toString());
        assertEquals(32, XPush.getNotificationBuilder(app, 8).getFlags());
        assertEquals("basic", XPush.getNotificationBuilder(app, 8).getType());
        assertNull(XPush.getNotificationBuilder(app, 0));
    }

    @Test
    public void openedOpenTimeAndReceivedEventsArePosted() throws Exception {
        // The try closes the local statistics server at the end, even when an assertion fails.
        try (StatsServer stats = new StatsServer()) {
            // The extras mark the activity as opened from a push: stats message type 1, msgid o1
            // and action type 2, which come back in the open event's kv.
            Intent opened = new Intent().putExtra(XPushConstants.TAG_XINGE_STATISTICS_MSG_TYPE, 1)
                    .putExtra(XPushConstants.TAG_MSGID, "o1").putExtra(XPushConstants.TAG_NOTIFICATION_ACTION_TYPE, 2);
            Activity activity = Robolectric.buildActivity(Activity.class, opened).get();
            XPush.activityStarted(activity);
            // This 20 ms pause is the lower bound the du check below relies on.
            Thread.sleep(20);
            XPush.activityStoped(activity);
            // a stop without a start reports nothing
            XPush.activityStoped(activity);
            PushTest.waitUntil(() -> stats.events.size() >= 2);
            // Waits another 100 ms after the first two events so that any third event, such as one
            // from the second stop, would be counted.
            Thread.sleep(100);
            assertEquals(2, stats.events.size());
            JSONObject open = stats.events.get(0);
            assertEquals("MTA_PUSH_O", open.getString("ei"));
            assertEquals("o1", open.getJSONObject("kv").getString("msgid"));
            assertEquals("2", open.getJSONObject("kv").getString("action_type"));
            JSONObject time = stats.events.get(1);
            assertEquals("MTA_PUSH_T", time.getString("ei"));
            // du is at least the 20 ms slept between start and stop.
            assertTrue(time.getLong("du") >= 20);
            assertEquals(Activity.class.getName(), time.getJSONObject("kv").getString("activity"));

            // A received message posts a third event, MTA_PUSH_R.
            XPush.onMessageReceived(app, opened);
            PushTest.waitUntil(() -> stats.events.size() == 3);
            assertEquals("MTA_PUSH_R", stats.events.get(2).getString("ei"));
        }
    }
}
