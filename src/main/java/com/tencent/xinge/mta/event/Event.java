/*
 * Builds the JSON form of a statistics event: the constructor takes the app key from config and a
 * timestamp in seconds, and toJsonString writes the shared keys before handing the same object to
 * the subclass's onEncode. setAppKey can replace the key at any point before encoding.
 */
package com.tencent.xinge.mta.event;

import android.content.Context;

import com.tencent.xinge.XPushConfig;
import com.tencent.xinge.common.CommonHelper;
import com.tencent.xinge.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计事件: 每个事件都带有appkey, 类型, 时间, 会话id, 应用版本和sdk版本, 子类在onEncode中加入自己的字段
 */
public abstract class Event {
	protected Context ctx;
	protected int sessionId;
	protected String appKey;
	protected long timestamp;

	public Event(Context ctx, int sessionID) {
		this.ctx = ctx;
		this.sessionId = sessionID;
		this.appKey = XPushConfig.getAppKey(ctx);
		// Whole seconds: the division truncates, so 2500 ms gives 2.
		this.timestamp = System.currentTimeMillis() / 1000;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public abstract EventType getType();

	public abstract boolean onEncode(JSONObject obj) throws JSONException;

	public String toJsonString() throws JSONException {
		JSONObject obj = new JSONObject();
		CommonHelper.jsonPut(obj, "ky", appKey);
		obj.put("et", getType().getValue());
		obj.put("ts", timestamp);
		obj.put("si", sessionId);
		CommonHelper.jsonPut(obj, "av", CommonHelper.getCurAppVersion(ctx));
		obj.put("sv", Constants.PUSH_VERSION);
		// Runs after the shared keys, so a subclass key with the same name overwrites it.
		onEncode(obj);
		return obj.toString();
	}
}
