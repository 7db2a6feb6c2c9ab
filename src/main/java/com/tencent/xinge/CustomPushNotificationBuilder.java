/*
 * Adds a custom RemoteViews layout to the base notification style. The layout id and the ids of
 * its title, text and icon views are set through chained setters. They are saved and restored
 * along with the base fields, and at build time they receive the title, ticker text and icon.
 */
package com.tencent.xinge;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用自定义布局的通知: 布局id以及其中标题, 内容和图标view的id
 */
public class CustomPushNotificationBuilder extends PushNotificationBuilder {

	/**
	 * All four start at 0 and newBuilder uses them as they are, so they are expected to be set
	 * before a notification is built.
	 */
	private int layoutId = 0;
	private int layoutTitleId = 0;
	private int layoutTextId = 0;
	private int layoutIconId = 0;

	public CustomPushNotificationBuilder setLayoutId(int layoutId) {
		this.layoutId = layoutId;
		return this;
	}

	public CustomPushNotificationBuilder setLayoutTitleId(int layoutTitleId) {
		this.layoutTitleId = layoutTitleId;
		return this;
	}

	public CustomPushNotificationBuilder setLayoutTextId(int layoutTextId) {
		this.layoutTextId = layoutTextId;
		return this;
	}

	public CustomPushNotificationBuilder setLayoutIconId(int layoutIconId) {
		this.layoutIconId = layoutIconId;
		return this;
	}

	@Override
	public String getType() {
		return "custom";
	}

	@Override
	public void encode(JSONObject json) {
		// Base fields go into the same object first, so one JSON holds both sets; these four keys
		// must match the ones decode reads.
		super.encode(json);
		CommonHelper.jsonPut(json, "layout", layoutId);
		CommonHelper.jsonPut(json, "layout_title", layoutTitleId);
		CommonHelper.jsonPut(json, "layout_text", layoutTextId);
		CommonHelper.jsonPut(json, "layout_icon", layoutIconId);
	}

	@Override
	public void decode(String str) throws JSONException {
		// The base decode and this one each parse the same string. getInt throws JSONException if
		// any of the four keys is missing, so only JSON written by encode decodes here.
		super.decode(str);
		JSONObject json = new JSONObject(str);
		layoutId = json.getInt("layout");
		layoutTitleId = json.getInt("layout_title");
		layoutTextId = json.getInt("layout_text");
		layoutIconId = json.getInt("layout_icon");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Notification.Builder newBuilder(Context ctx) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), layoutId);
		views.setTextViewText(layoutTitleId, getTitle(ctx));
		// The text view gets the ticker text, the same string the base builder uses as its content
		// text.
		views.setTextViewText(layoutTextId, tickerText);
		views.setImageViewResource(layoutIconId, icon);
		// The base builder supplies the icon, title, text, defaults and intent; setContent then
		// puts these views in place of the standard layout.
		return super.newBuilder(ctx).setContent(views);
	}
}
