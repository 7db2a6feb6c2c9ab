/*
 * Schedules, repeats and cancels service PendingIntents through AlarmManager, and builds the
 * broadcast intent that carries a received message to its target package. Every PendingIntent uses
 * request code 0, so cancelRepeatingIntent only matches an alarm when it is given an intent equal
 * to the scheduled one.
 */
package com.tencent.xinge.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentHelper {
	
	public static void scheduleIntent(Context ctx, Intent intent,
			long triggerAtMillis) {
		// The RTC alarm type does not wake a sleeping device.
		scheduleIntent(ctx, intent, AlarmManager.RTC, triggerAtMillis);
	}

	public static void scheduleIntent(Context ctx, Intent intent, int type,
			long triggerAtMillis) {
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		// triggerAtMillis is a delay added to now, so 5000 fires about five seconds later. Flags 0
		// reuse any existing equal PendingIntent without replacing its extras.
		PendingIntent pending = PendingIntent.getService(ctx, 0, intent, 0);
		am.set(type, System.currentTimeMillis() + triggerAtMillis, pending);
	}

	public static void scheduleRepeatingIntent(Context ctx, Intent intent, int type,
			long triggerAtMillis, long intervalMillis) {
		if (Logger.isDebugEnable())
			Logger.d("scheduleRepeatingIntent intent:" + intent
					+ ", triggerAtMillis:" + triggerAtMillis
					+ ", intervalMillis:" + intervalMillis);
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing equal PendingIntent with this
		// intent's extras.
		PendingIntent pending = PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(type, System.currentTimeMillis() + triggerAtMillis,
				intervalMillis, pending);
	}

	public static void cancelRepeatingIntent(Context ctx, Intent intent) {
		if (Logger.isDebugEnable())
			Logger.d("cancelRepeatingIntent");
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent op = PendingIntent.getService(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(op);
	}

	/**
	 * Throws JSONException if the message lacks the package field or the content field.
	 */
	public static Intent createMessageIntent(JSONObject msgJson) throws JSONException {
		Intent intent=new Intent("com.tencent.xinge.push.action.MESSAGE_RECEIVE");
		intent.setPackage(msgJson.getString(Constants.APP_PACKAGE_NAME));
		intent.putExtra(Constants.MSG_CONTENT,  msgJson.getString(Constants.MSG_CONTENT));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		return intent;
	}
}
