/*
 * Runs the push SDK end to end against a local PushServer and StatsServer as one ordered flow. The
 * test starts the SDK, drives XPushService through a Robolectric ServiceController, and then
 * checks in turn the device token, login, heartbeats, app registration, tags and alias, pushed
 * messages and notifications, duplicate handling, reconnection and stop. The helpers play
 * Android's part: waitUntil pumps the main looper while polling, fireHeartbeatAlarm hands the
 * scheduled alarm's intent to the service, and receive records broadcasts. Later steps rely on
 * state left by earlier ones, such as the issued token and the running ACK count.
 */
package com.tencent.xinge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.xinge.common.PushHelper;
import com.tencent.xinge.core.push.PushBackgroundService;
import com.tencent.xinge.core.push.PushManager;
import com.tencent.xinge.server.PushServer;
import com.tencent.xinge.server.StatsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The SDK's connection, token, service and TCP thread are one per process, so the jobs that need
 * the server run as one flow in a sandbox of their own (instrumenting the SDK also puts its clock
 * under the test's control).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.xinge")
public class PushTest {
    /**
     * The app key set before start; messages and registrations carry it as ky.
     */
    private static final String APP_KEY = "APPKEY1";

    /**
     * Polls the condition up to 500 times, idling the main looper before each 10 ms sleep so work
     * posted by the SDK's threads runs, which caps the wait near 5 seconds; the last idle and
     * assertTrue make a condition never met fail the test.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reports an active, connected Wi-Fi network so the SDK sees a network.
     */
    static void connectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Registers a receiver for the action and returns the list it fills; entries appear only when
     * the main looper runs, for instance inside waitUntil.
     */
    private static List<Intent> receive(Context context, String action) {
        List<Intent> received = new ArrayList<Intent>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Does the alarm manager's part: the heartbeat alarm starts the service with its intent. */
    private static void fireHeartbeatAlarm(Context context, ServiceController<XPushService> service, int startId)
            throws InterruptedException {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Waits for the SDK to schedule an alarm, then takes the intent saved in the earliest
        // one's PendingIntent; the earliest alarm is taken to be the heartbeat.
        waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        Intent heartbeat = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        // Each call passes a new startId (2, 3 and 4 in the test), as successive starts of a
        // service would get.
        service.withIntent(heartbeat).startCommand(0, startId);
    }

    private static JSONObject message(String msgid, int mtype, Application app) throws Exception {
        return new JSONObject().put("msgid", msgid).put("mtype", mtype).put("ky", APP_KEY)
                .put("apn", app.getPackageName()).put("title", "News").put("content", "hello " + msgid);
    }

    @Test
    public void startTokenTagsAliasMessagesNotificationsHeartbeatAndStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        connectNetwork(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // With READ_PHONE_STATE granted and a device id set, the token broadcast can carry imei-1.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
        // Receivers go in before start so the first token broadcast is not missed.
        List<Intent> tokens = receive(app, XPushConstants.ACTION_GET_DEVICE_TOKEN);
        List<Intent> messages = receive(app, XPushConstants.ACTION_PUSH_MESSAGE_RECEIVE);
        XPushConfig.setAppKey(app, APP_KEY);

        // Both servers close when the try ends, even on a failed assertion.
        try (PushServer server = new PushServer(); StatsServer stats = new StatsServer()) {
            // start, service and device token
            assertTrue(XPush.start(app));
            // Builds the service from the intent that start sent, then runs its create and first
            // start command with startId 1.
            ServiceController<XPushService> service = Robolectric.buildService(XPushService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Two token broadcasts are expected: the first without a token, the second with the
            // one the server issued.
            waitUntil(() -> !server.tokens.isEmpty() && tokens.size() == 2);
            String token = server.tokens.get(0);
            assertNull(tokens.get(0).getStringExtra(XPushConstants.DEVICE_TOKEN));
            assertEquals(token, tokens.get(1).getStringExtra(XPushConstants.DEVICE_TOKEN));
            assertEquals("imei-1", tokens.get(1).getStringExtra(XPushConstants.DEVICE_IMEI));
            // the SDK's own token broadcast goes only to the apps that have the SDK
            assertEquals(pkg, shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> String.valueOf(i.getStringExtra("internal-data")).contains("\"t\":6")).findFirst().get().getPackage());
            // the login follows the token at once
            waitUntil(() -> token.equals(XPushConfig.getDeviceToken(app)) && server.logins.contains(token));
            // The first heartbeat, with startId 2, takes server.heartbeats to 1.
            fireHeartbeatAlarm(app, service, 2);
            waitUntil(() -> server.heartbeats == 1);
            // (the registration at start may or may not get through, depending on whether the connection is up yet)
            server.registrations.clear();
            // The new registration must reach the server and be recorded as this package's push
            // service location.
            PushHelper.registerApplication(app);
            waitUntil(() -> server.registrations.containsKey(pkg) && pkg.equals(PushManager.getPushServiceLocation(app)));
            assertEquals(APP_KEY, server.registrations.get(pkg).getString("ky"));

            // tag and alias reach the server
            // (Robolectric keeps one instance of a manifest receiver: idle between broadcasts)
            assertTrue(XPush.setTag(app, "level", "10"));
            shadowOf(Looper.getMainLooper()).idle();
            // The alias is sent with its space and semicolon dropped: "hero one;9" arrives as
            // "heroone9", which is also the form deleted below.
            XPush.setAliasName(app, "hero one;9");
            // getOrDefault with an empty map keeps the check from throwing before any tag for the
            // package has arrived.
            waitUntil(() -> "10".equals(server.tags.getOrDefault(pkg, java.util.Map.of()).get("level"))
                    && "heroone9".equals(server.aliases.get(pkg)));
            XPush.delTag(app, "level", "10");
            shadowOf(Looper.getMainLooper()).idle();
            XPush.delAliasName(app, "heroone9");
            // After the delete the package keeps an empty tag map rather than no entry, since
            // isEmpty is called on get(pkg).
            waitUntil(() -> server.tags.get(pkg).isEmpty() && !server.aliases.containsKey(pkg));

            // a pushed message reaches the app's broadcast, is ACKed and counted as arrived
            server.push(pkg, APP_KEY, message("m1", 1, app).put("custom_content", "{\"k\":1}"));
            waitUntil(() -> messages.size() == 1 && server.acks.size() == 1);
            assertEquals("hello m1", messages.get(0).getStringExtra(XPushConstants.ACTION_PUSH_MESSAGE_CONTENT));
            assertEquals("{\"k\":1}", messages.get(0).getStringExtra(XPushConstants.ACTION_PUSH_MESSAGE_CUSTOM_CONTENT));
            // st 0 is the ACK for a normally accepted message.
            assertEquals(0, server.acks.get(0).getInt("st"));
            // The arrival is reported to the stats server as its first event.
            waitUntil(() -> stats.events.size() == 1);
            assertEquals("MTA_PUSH_R", stats.events.get(0).getString("ei"));
            assertEquals("m1", stats.events.get(0).getJSONObject("kv").getString("msgid"));

            // notifications: two open the app's main activity (the first lit, titled and not
            // clearable; the second unlit, untitled and naming no activity), one opens a URL
            server.push(pkg, APP_KEY, message("m2", 2, app).put("light", 1).put("clearable", 0)
                    .put("action", new JSONObject().put("action_type", 1).put("activity", "")));
            JSONObject m3 = message("m3", 2, app).put("light", 0).put("action", new JSONObject().put("action_type", 1));
            // With the title removed, m3's notification falls back to the app's label.
            m3.remove("title");
            server.push(pkg, APP_KEY, m3);
            server.push(pkg, APP_KEY, message("m4", 2, app).put("action", new JSONObject()
                    .put("action_type", 2).put("browser", new JSONObject().put("url", "http://news.example/a"))));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications are read in the order posted: index 0 is m2, 1 is m3 and 2 is m4.
            waitUntil(() -> shadowOf(nm).size() == 3);
            for (int i = 0; i < 2; i++) {
                Notification open = shadowOf(nm).getNotification(i);
                assertEquals("hello m" + (i + 2), shadowOf(open).getContentText());
                // Only m2, sent with light 1 and clearable 0, has the lights and no-clear flags.
                assertEquals(i == 0, (open.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
                assertEquals(i == 0, (open.flags & Notification.FLAG_NO_CLEAR) != 0);
                assertEquals(i == 0 ? "News" : app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                        shadowOf(open).getContentTitle().toString());
                // Sending the content intent starts the main activity; an empty activity name and
                // a missing one lead to the same class, with the msgid in the extras.
                open.contentIntent.send();
                Intent opened = shadowOf(app).getNextStartedActivity();
                assertEquals("com.tencent.qqxl2.QQXLHD", opened.getComponent().getClassName());
                assertEquals("m" + (i + 2), opened.getStringExtra(XPushConstants.TAG_MSGID));
            }
            // The URL notification is checked from its saved intent without sending it: a VIEW
            // intent with the URL as its data.
            Intent browse = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals("http://news.example/a", browse.getDataString());

            // heartbeats are answered (the SDK handles the reply before the push that follows it)
            fireHeartbeatAlarm(app, service, 3);
            waitUntil(() -> server.heartbeats == 2);

            // a repeated msgid is ACKed as duplicate and not shown again
            server.push(pkg, APP_KEY, message("m1", 1, app));
            // Five ACKs so far: m1, the three notifications, and now the repeated m1.
            waitUntil(() -> server.acks.size() == 5);
            // The assertion message prints all ACKs if the status differs; the duplicate's status
            // is -11551 and the message count stays at 1.
            assertEquals(server.acks.toString(), -11551, server.acks.get(4).getInt("st"));
            assertEquals(1, messages.size());

            // three intervals without a heartbeat reply reset the connection
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(13));
            fireHeartbeatAlarm(app, service, 4);
            // The reset shows as a second connection and a second login, and that login reuses the
            // first token.
            waitUntil(() -> server.connections == 2 && server.logins.size() == 2);
            assertEquals(token, server.logins.get(1));

            // stop
            XPush.stop(app);
            shadowOf(Looper.getMainLooper()).idle();
            Intent[] stopped = new Intent[1];
            // getNextStoppedService consumes what it returns, so the one-element array keeps the
            // first non-null result between polls, since a lambda cannot assign a local.
            waitUntil(() -> (stopped[0] = stopped[0] != null ? stopped[0] : shadowOf(app).getNextStoppedService()) != null);
            assertEquals(XPushService.class.getName(), stopped[0].getComponent().getClassName());
            // After destroy, the background service's instance is cleared.
            service.destroy();
            assertNull(PushBackgroundService.getInstance());
        }
    }
}
