/*
 * Runs a push client app against the in-process PushServer. It marks the network connected, fixes
 * the device id, and registers receivers that print the device token and each delivered message.
 * After setting the app key it starts push, runs the service that XPush.start asked for, and waits
 * for a token. It then sets a tag and an alias, waiting until the server holds each. Last, it
 * pushes two messages and waits for one notification and two acknowledgements. Every wait polls a
 * condition through PushTest.waitUntil.
 */
package com.tencent.xinge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.tencent.xinge.server.PushServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app that uses the push SDK, against the stand-in server: mvn -B test -Dtest=PushExample */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        PushTest.connectNetwork(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // One-slot array, so the receiver can store the token that the wait below checks.
        String[] token = new String[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                token[0] = intent.getStringExtra(XPushConstants.DEVICE_TOKEN);
                System.out.println("app received device token: " + token[0]);
            }
        }, new IntentFilter(XPushConstants.ACTION_GET_DEVICE_TOKEN));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("app received message: " + intent.getStringExtra(XPushConstants.ACTION_PUSH_MESSAGE_CONTENT));
            }
        }, new IntentFilter(XPushConstants.ACTION_PUSH_MESSAGE_RECEIVE));

        // try-with-resources closes the server when the run ends, even after a failure.
        try (PushServer server = new PushServer()) {
            XPushConfig.setAppKey(app, "EXAMPLE_KEY");
            System.out.println("XPush.start: " + XPush.start(app));
            // Robolectric starts no service by itself, so the intent XPush.start sent is taken
            // from the shadow and run through create and startCommand.
            Robolectric.buildService(XPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            PushTest.waitUntil(() -> token[0] != null);

            XPush.setTag(app, "city", "shenzhen");
            PushTest.waitUntil(() -> server.tags.containsKey(pkg));
            XPush.setAliasName(app, "player1");
            PushTest.waitUntil(() -> server.aliases.containsKey(pkg));
            System.out.println("server has tags " + server.tags.get(pkg) + " and alias " + server.aliases.get(pkg));

            // Both messages carry the app key and the app's package; the second is a copy with id
            // e2, mtype 2, a title and an action.
            JSONObject msg = new JSONObject().put("msgid", "e1").put("mtype", 1).put("ky", "EXAMPLE_KEY")
                    .put("apn", pkg).put("content", "Welcome back");
            server.push(pkg, "EXAMPLE_KEY", msg);
            server.push(pkg, "EXAMPLE_KEY", new JSONObject(msg.toString()).put("msgid", "e2").put("mtype", 2)
                    .put("title", "Event").put("content", "The arena opens at 8").put("action",
                            new JSONObject().put("action_type", 1).put("activity", "")));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both messages are acknowledged, so acks reaches 2 while only one notification is
            // expected.
            PushTest.waitUntil(() -> shadowOf(nm).size() == 1 && server.acks.size() == 2);
            Notification shown = shadowOf(nm).getAllNotifications().get(0);
            System.out.println("notification shown: " + shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText());
            System.out.println("server got ACKs " + server.acks);
        }
    }
}
