/*
 * Keeps a notification's style and per-message fields and turns them into an Android Notification
 * through newBuilder, which subclasses extend by calling super and then adding to the result.
 * Every setter returns this, so setters can be chained. Subclasses also call super in encode and
 * decode, so the base keys and their own keys share one JSON object. buildNotification builds the
 * notification and then ORs the stored flag bits into it.
 */
package com.tencent.xinge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知样式. 图标, 默认效果, 标志和标题可以保存(encode)和恢复(decode); ticker文本和点击意图每条通知单独设置.
 */
public abstract class PushNotificationBuilder {

	protected int icon = 0;
	protected int defaults = 0;
	/**
	 * Flag bits ORed into Notification.flags after build, not passed to the builder.
	 */
	protected int flags = 0;
	protected String title = null;
	protected String tickerText = null;
	protected PendingIntent contentIntent = null;

	public PushNotificationBuilder setIcon(int icon) {
		this.icon = icon;
		return this;
	}

	public PushNotificationBuilder setDefaults(int defaults) {
		this.defaults = defaults;
		return this;
	}

	public PushNotificationBuilder setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public int getFlags() {
		return flags;
	}

	public PushNotificationBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public PushNotificationBuilder setTickerText(String tickerText) {
		this.tickerText = tickerText;
		return this;
	}

	public PushNotificationBuilder setContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
		return this;
	}

	/**
	 * "basic" or "custom", the key under which the builder is saved
	 */
	public abstract String getType();

	public void encode(JSONObject json) {
		CommonHelper.jsonPut(json, "icon", icon);
		CommonHelper.jsonPut(json, "defaults", defaults);
		CommonHelper.jsonPut(json, "flags", flags);
		// title may be null; decode reads it with optString, so a missing title key comes back as
		// null.
		CommonHelper.jsonPut(json, "title", title);
	}

	public void decode(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		// getInt throws JSONException when icon, defaults or flags is missing; only title may be
		// absent.
		icon = json.getInt("icon");
		defaults = json.getInt("defaults");
		flags = json.getInt("flags");
		title = json.optString("title", null);
	}

	/**
	 * The title, or the app's name when none is set
	 */
	protected CharSequence getTitle(Context ctx) {
		// loadLabel gives the label from the app's manifest, the same name the launcher shows.
		return title != null ? title : ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
	}

	/**
	 * A builder with the common fields set
	 */
	@SuppressWarnings("deprecation")
	protected Notification.Builder newBuilder(Context ctx) {
		// The ticker and the content text use the same string; with no contentIntent set, nothing
		// is attached to a tap.
		return new Notification.Builder(ctx)
				.setSmallIcon(icon)
				.setContentTitle(getTitle(ctx))
				.setContentText(tickerText)
				.setTicker(tickerText)
				.setDefaults(defaults)
				.setContentIntent(contentIntent);
	}

	public Notification buildNotification(Context ctx) {
		Notification notification = newBuilder(ctx).build();
		// The OR keeps bits the builder already set, so setFlags(Notification.FLAG_AUTO_CANCEL)
		// adds auto-cancel without clearing them.
		notification.flags |= flags;
		return notification;
	}
}
