/*
 * Turns incoming push payloads into app broadcasts or system notifications, and saves notification
 * builders for later use. handleReceiveMessage parses the payload JSON and drops it when "ky" is
 * absent or differs from the configured app key, or when its msgid was already seen. It then picks
 * a path by mtype: sendMessage broadcasts to the app's own package, or sendNotification posts a
 * notification. Either path then reports arrival through sendMessageArrived2Mta. Builders are
 * stored per id in PushPreferences, and notification numbers come from per-builder counters there.
 * Recent message ids are kept in a synchronized static comma-joined string that is mirrored to
 * preferences.
 */
package com.tencent.xinge.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.xinge.BasicPushNotificationBuilder;
import com.tencent.xinge.CustomPushNotificationBuilder;
import com.tencent.xinge.PushNotificationBuilder;
import com.tencent.xinge.XPush;
import com.tencent.xinge.XPushConfig;
import com.tencent.xinge.core.analytics.Analytics;
import com.tencent.xinge.core.msg.internal.MessageEvent;

import java.net.URISyntaxException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {
	private static final String QPUSH_NOTIFICATION_BUILDER_ID_PREV = "QPUSH_NOTIF_BUILDID_";
	
	/**
	 * Builds the preference key from the prefix plus the decimal id, e.g. buildId 3 gives
	 * "QPUSH_NOTIF_BUILDID_3".
	 */
	private static String getSavedNotificationBuilderId(int buildId) {
		return MessageHelper.QPUSH_NOTIFICATION_BUILDER_ID_PREV + String.valueOf(buildId);
	}
	
	/** A new builder each call, since each notification sets its own flags and title on it. */
	public static PushNotificationBuilder getDefaultNotificationBuilder(Context ctx) {
		// FLAG_AUTO_CANCEL removes the notification when it is tapped, and DEFAULT_ALL turns on
		// default sound, vibration and lights.
		PushNotificationBuilder defaultNotifBuilder = new BasicPushNotificationBuilder();
		defaultNotifBuilder.setIcon(ctx.getApplicationInfo().icon)
		.setDefaults(Notification.DEFAULT_ALL)
		.setFlags(Notification.FLAG_AUTO_CANCEL);
		return defaultNotifBuilder;
	}
	
 	public static void saveNotificationBuilder(Context ctx,
			int buildId, PushNotificationBuilder notificationBuilder) {
 		// Saves a one-key JSON object whose key is the builder's type and whose value is the
 		// builder's own encoded JSON as a string, e.g. {"basic":"{...}"}. This is the shape
 		// getNotificationBuilder reads back, and it replaces any builder saved earlier under the
 		// same id.
 		String name = MessageHelper.getSavedNotificationBuilderId(buildId);
 		JSONObject json = new JSONObject();
 		notificationBuilder.encode(json);
 		JSONObject obj = new JSONObject();
 		CommonHelper.jsonPut(obj, notificationBuilder.getType(), json.toString());
 		String value = obj.toString();
		PushPreferences.putString(ctx, name, value);
	}
	
	public static PushNotificationBuilder getNotificationBuilder(Context ctx, int buildId) {
		// Stays null when nothing is saved under the id, when the text is not valid JSON (the
		// error is logged), or when it has neither a "basic" nor a "custom" key; "basic" is
		// checked first.
		PushNotificationBuilder result = null;
 		String name = MessageHelper.getSavedNotificationBuilderId(buildId);
 		String saveBuild = PushPreferences.getString(ctx, name, null);
 		if (saveBuild != null) {
 			try {
 				if (Logger.isDebugEnable()) {
 					Logger.i("get Notification builder:" + saveBuild);
 				}
 	 			JSONObject json = new JSONObject(saveBuild);
 	 			if (json.has("basic")) {
 	 				result = new BasicPushNotificationBuilder();
 	 				String buildStr = json.getString("basic");
 	 				result.decode(buildStr);
 	 			} else if (json.has("custom")) {
 	 				result = new CustomPushNotificationBuilder();
 	 				String buildStr = json.getString("custom");
 	 				result.decode(buildStr);
 	 			}
 			} catch (JSONException e) {
 				Logger.e(e);
 			}
 		} else {
 			if (Logger.isDebugEnable()) {
 				Logger.w("PushNotificationBuilder not found :" + buildId);
 			}
 		}
		return result;
	}
	
	public static void handleReceiveMessage(Context ctx, MessageEvent event) {
		// Every Throwable is caught and logged here, so a bad payload is dropped quietly and the
		// caller never sees the failure.
		try {
			if (Logger.isDebugEnable()) {
				Logger.d("handleReceiveMessage:" + event.encode());
			}
			JSONObject msgJson = new JSONObject(event.getMsg());
			// isNull is true both for a missing key and for a JSON null.
			if (msgJson.isNull("ky")) {
				if (Logger.isDebugEnable()) {
					Logger.e("ky is missing.");
				}
				return;
			}
			if (!msgJson.getString("ky").equals(XPushConfig.getAppKey(ctx))) {
				if (Logger.isDebugEnable()) {
					Logger.e("appkey is not match.");
				}
				return;
			}
			// getString throws when msgid is missing, which ends in the catch below. The duplicate
			// check comes after the key check, so messages for another app are not recorded as
			// seen.
			String msgid = msgJson.getString("msgid");
			// The check also records the id, so a second delivery with the same msgid stops here.
			if (MessageHelper.isMsgidRepeat(ctx, msgid)) {
				Logger.w("msgid repeat:" + msgid + ", msg:" + event.getMsg());
				return;
			}
			// For an unknown mtype the id has already been recorded, so nothing is shown or
			// reported for it.
			switch (event.mtype) {
			case Constants.MESSAGE_TYPE:
				// If sendMessage throws because "content" is missing, the next line is skipped and
				// no arrival is reported.
				MessageHelper.sendMessage(ctx, msgJson);
				MessageHelper.sendMessageArrived2Mta(ctx, msgJson);
				break;
			case Constants.NOTIFICATION_TYPE:
				MessageHelper.sendNotification(ctx, msgJson);
				MessageHelper.sendMessageArrived2Mta(ctx, msgJson);
				break;
			default:
				if (Logger.isDebugEnable()) {
					Logger.e("error mtype for event:" + event.encode());
				}
				break;
			}
		} catch (Throwable e) {
			Logger.e(e);
		}
	}

	@SuppressWarnings("deprecation")
	public static void sendMessage(Context ctx, JSONObject json)
			throws JSONException {
		// Sent only to the app's own package. "content" is required, since getString throws
		// JSONException to the caller; title, custom_content and msgid are added only when
		// present.
		Intent intent = new Intent("com.tencent.xinge.push.action.MESSAGE_RECEIVE");
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("content", json.getString("content"));
		if (json.has("title")) {
			intent.putExtra("title", json.getString("title"));
		}
		if (json.has("custom_content")) {
			intent.putExtra("custom_content",
					json.getString("custom_content"));
		}
		if (json.has("msgid")) {
			intent.putExtra("msgid", json.getString("msgid"));
		}
		ctx.sendBroadcast(intent, null);
	}

	@SuppressWarnings("deprecation")
	public static void sendNotification(Context ctx, JSONObject json)
			throws JSONException {
		// Requires "action" (itself JSON text), its "action_type" and "content". If any is
		// missing, the method logs and returns without posting anything.
		if (json.isNull("action")) {
			if (Logger.isDebugEnable()) {
				Logger.e("action is missing.");
			}
			return;
		}
		JSONObject actionJson = new JSONObject(json.getString("action"));
		if (actionJson.isNull("action_type")) {
			if (Logger.isDebugEnable()) {
				Logger.e("action_type is missing.");
			}
			return;
		}
		int actionType = actionJson.getInt("action_type");
		if (!json.has("content")) {
			if (Logger.isDebugEnable()) {
				Logger.e("content not found");
			}
			return;
		}
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = null;
		switch (actionType) {
		// If "intent" holds a non-empty URI, the parsed intent starts the activity at once and the
		// method returns without posting a notification.
		case Constants.MSG_ACTION_TYPE_OPEN_APP:// 打开Activity
			if (!actionJson.isNull("intent")) {
				try {
	 				String toIntent = actionJson.getString("intent");
	 				if (toIntent.length() > 0) {
	 					if (Logger.isDebugEnable()) {
							Logger.d("intent:"+toIntent);
						}
	 					intent = Intent.parseUri(toIntent, 0);
						// Clearing the selector and masking off the URI grant flags leaves the
						// parsed intent with no selector and no read or write URI grants.
						intent.setSelector(null);
						intent.setFlags(intent.getFlags()
								& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!json.isNull("custom_content")) {
							intent.putExtra("custom_content", json.getString("custom_content"));
						}
						ctx.startActivity(intent);
						return;
	 				}
				} catch (URISyntaxException e) {
					Logger.e(e);
				}
			}
			// This is reached only when no activity was started above, so the internal action
			// intent is used as the notification target.
			if (intent == null) {
				intent = new Intent("com.tencent.xinge.push.action.internal");
			}
			// optString gives "" for a missing key. A blank value targets the main activity that
			// CommonHelper finds, or just the package if there is none.
			if (actionJson.optString("activity").trim().length() == 0) {
				String mainActivity = CommonHelper.getMainActivity(ctx, ctx.getPackageName());
				if (mainActivity != null) {
					intent.setClassName(ctx.getApplicationContext(), mainActivity);
				} else {
					intent.setPackage(ctx.getPackageName());
				}
			} else {
				String showActivityName = actionJson.getString("activity");
				intent.setClassName(ctx.getApplicationContext(),
						showActivityName);
			}
			break;
		case Constants.MSG_ACTION_TYPE_OPEN_URL:// 打开浏览器
			// "browser" holds JSON text with a "url"; a blank value or blank URL ends the method.
			// ACTION_VIEW leaves it to the system to pick a handler for the URL.
			String browser = actionJson.getString("browser");
			if (browser == null || browser.trim().length() == 0) {
				if (Logger.isDebugEnable()) {
					Logger.e("browser is null or empty.");
				}
				return;
			}
			JSONObject browserJson = new JSONObject(browser);
			String url = browserJson.getString("url");
			if (url == null || url.trim().length() == 0) {
				if (Logger.isDebugEnable()) {
					Logger.e("url is null or empty.");
				}
				return;
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			break;
		default:
			if (Logger.isDebugEnable()) {
				Logger.e("error action type: " + actionType);
			}
			return;
		}
		// A missing or 0 builder_id gives the default builder, tuned by ring, vibrate, clearable
		// and light. Any other id is looked up through XPush.
		int buildid = 0;
		PushNotificationBuilder build = null;
		if (json.has("builder_id")) {
			buildid = json.getInt("builder_id");
		}
		if (buildid == 0) {
			build = MessageHelper.getDefaultNotificationBuilder(ctx);
			// Example: ring 0 and vibrate 1 leave DEFAULT_ALL without DEFAULT_SOUND.
			int notificationDefaults = Notification.DEFAULT_ALL;
			if (!json.isNull("ring")) {
				if (json.getInt("ring") == 0) {
					notificationDefaults &= ~Notification.DEFAULT_SOUND;
				} else {
					notificationDefaults = notificationDefaults
							| Notification.DEFAULT_SOUND;
				}
			}
			if (!json.isNull("vibrate")) {
				if (json.getInt("vibrate") == 0) {
					notificationDefaults &= ~Notification.DEFAULT_VIBRATE;
				} else {
					notificationDefaults = notificationDefaults
							| Notification.DEFAULT_VIBRATE;
				}
			}
			// FLAG_AUTO_CANCEL from the default builder stays set in both branches; clearable 0
			// also adds FLAG_NO_CLEAR.
			if (!json.isNull("clearable")) {
				if (json.getInt("clearable") == 0) {
					build.setFlags(build.getFlags() | Notification.FLAG_NO_CLEAR);
				} else {
					build.setFlags(build.getFlags() | Notification.FLAG_AUTO_CANCEL);
				}
			}
			if (!json.isNull("light")) {
				// light 0 clears both the lights flag and the default lights.
				if (json.getInt("light") == 0) {
					build.setFlags(build.getFlags() & ~Notification.FLAG_SHOW_LIGHTS);
					notificationDefaults &= ~Notification.DEFAULT_LIGHTS;
				} else {
					build.setFlags(build.getFlags() | Notification.FLAG_SHOW_LIGHTS);
				}
			}
			build.setDefaults(notificationDefaults);
		} else {
			build = XPush.getNotificationBuilder(ctx, buildid);
		}
		if (build == null) {
			// Falling back to the default builder also resets the id, so numbering uses builder
			// 0's counter.
			buildid = 0;
			build = MessageHelper.getDefaultNotificationBuilder(ctx);
		}
		if (json.has("title")) {
			build.setTitle(json.getString("title"));
		}
		// msgid and mtype are required here, and getString or getInt throws JSONException to the
		// caller.
		intent.putExtra("msgid", json.getString("msgid"));
		intent.putExtra("mtype", json.getInt("mtype"));
		intent.putExtra("action_type", actionType);
		intent.putExtra("com.tencent.xinge.MSG", 1);
		if (!json.isNull("custom_content")) {
			intent.putExtra("custom_content",
					json.getString("custom_content"));
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The number serves as both the PendingIntent request code and the notification id. Each
		// call takes a fresh value from the builder's counter, so a new notification does not
		// replace an earlier one from the same builder.
		int number = getNotificationNextNumberByBuilderId(ctx, buildid);
		PendingIntent contentIntent = PendingIntent.getActivity(
				ctx.getApplicationContext(), number, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		build.setTickerText(json.getString("content")).setContentIntent(contentIntent);
		Notification noti = build.buildNotification(ctx);
		nm.notify(number, noti);
	}
	
	/**
	 * Returns the stored value and stores value + 1; e.g. stored 5 returns 5 and leaves 6. The
	 * value wraps to 0 once it reaches 2147483646, so the +1 never overflows. Being synchronized
	 * keeps two concurrent callers from getting the same number.
	 */
	private synchronized static int getNotificationNextNumberByBuilderId(Context ctx, int builderId) {
		int number = 0;
		try {
			String findTag = "_XINGE_NOTIF_NUMBER_" + String.valueOf(builderId);
			number = PushPreferences.getInt(ctx, findTag, 0);
			if (number >= 2147483646) {
				number = 0;
			}
			PushPreferences.putInt(ctx, findTag, number + 1);
		} catch (Throwable ex) {
			Logger.e(ex);
		}
		return number;
	}

	/**
	 * Reports a "MTA_PUSH_R" event with msgid and mtype under the payload's "ky". If any field is
	 * missing, the error is logged and no report is sent.
	 */
	public static void sendMessageArrived2Mta(Context ctx, JSONObject msg) {
		Logger.d("sendMessageArrived2Mta");
		try {
			String msgid = msg.getString("msgid");
			int msgtype = msg.getInt("mtype");
			String appkey = msg.getString("ky");
			Properties prop = new Properties();
			prop.setProperty("msgid", msgid);
			prop.setProperty("mtype", String.valueOf(msgtype));
			Analytics.trackMtaCustomEvent(ctx, "MTA_PUSH_R", prop, appkey);// ReportPushArrived
		} catch (Throwable e) {
			Logger.e(e);
		}
	}
	
	/**
	 * In-memory copy of the recent ids, such as ",a,b"; an empty string means it is not loaded
	 * yet.
	 */
	static String msgids = "";
	/**
	 * A null msgid counts as a repeat, so the message is dropped.
	 */
	static synchronized boolean isMsgidRepeat(Context ctx, String msgid) {
		boolean ret = true;
		if (msgid == null) {
			return ret;
		}
		ret = false;
		if (msgids.length() == 0) {
			msgids = PushPreferences.getString(ctx,
					"XG_STORED_MSGIDS", "");
		}
		// match whole comma-separated ids only
		ret = ("," + msgids + ",").contains("," + msgid + ",");
		// Example: with msgids ",a", msgid "a" gives ",,a," containing ",a,", which is a repeat;
		// "b" is new and makes ",a,b".
		if (!ret) {
			msgids = msgids + "," + msgid;
		}
		// Once the list passes 4096 characters, its oldest 2048 characters are dropped and the
		// newest ids are kept.
		if (msgids.length() > 4096) {
			msgids = msgids.substring(2048);
		}
		// Written back on every call, even when nothing changed.
		PushPreferences.putString(ctx, "XG_STORED_MSGIDS",
				msgids);
		return ret;
	}
}
