/*
 * Records a user-defined analytics event identified by an id, with optional string arguments,
 * properties and duration. The nested Key type holds the id, arguments and properties and gives
 * them value-based equality, hashing and text. onEncode writes these into a JSON object using
 * short field names.
 */
package com.tencent.xinge.mta.event;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义事件的Event
 */
public class CustomEvent extends Event {
	/** Event的标识类 */
	protected Key key = new Key();

	/**
	 * -1 means no duration was set. onEncode writes "du" only for positive values.
	 */
	private long duration = -1;

	public CustomEvent(Context ctx, int sessionID, String eventId) {
		super(ctx, sessionID);
		// 事件的唯一标识
		key.id = eventId;
	}

	/**
	 * 获得用户自定义的事件key值
	 * 
	 * @return 事件的键
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * 设置event的执行时间
	 * 
	 * @param duraton
	 *            event的执行时间
	 */
	public void setDuration(long duraton) {
		this.duration = duraton;
	}

	/**
	 * 设置事件的参数数组
	 * 
	 * @param args
	 *            参数数组
	 */
	public void setArgs(String[] args) {
		if (args != null) {
			// The event keeps its own copy of the array, so later changes to the caller's array do
			// not affect the key. A null argument leaves the current args unchanged.
			key.args = args.clone();
		}
	}

	/**
	 * 设置事件的键值
	 * 
	 * @param prop
	 *            键值属性
	 */
	public void setProperties(Properties prop) {
		if (prop != null) {
			// Like setArgs, this keeps a copy, and null is ignored.
			key.prop = (Properties) prop.clone();
		}
	}

	public static class Key {

		public Key(String id, String[] args, Properties prop) {
			this.id = id;
			this.args = args;
			this.prop = prop;
		}

		public Key() {
		}

		String id;
		String[] args = null;
		Properties prop = null;

		@Override
		public String toString() {
			// Example: id "e", args {"a","b"} and no properties give "e[a,b]". Properties add
			// their toString after the bracket.
			String ret = id;
			String temp = "";
			if (args != null && args.length > 0) {
				temp = args[0];
				for (int i = 1; i < args.length; i++) {
					temp += "," + args[i];
				}
				temp = "[" + temp + "]";
			}
			if (prop != null) {
				temp = temp + prop.toString();
			}
			return ret + temp;
		}

		@Override
		public int hashCode() {
			// XOR combines the parts so that keys equal under equals hash alike. A null field adds
			// nothing.
			int hash = 0;
			if (id != null) {
				hash = id.hashCode();
			}
			if (args != null) {
				hash ^= Arrays.hashCode(args);
			}
			if (prop != null) {
				hash ^= prop.hashCode();
			}
			return hash;
		}

		@Override
		public boolean equals(Object anObject) {
			boolean ret = false;
			if (this != anObject) {
				if (anObject instanceof Key) {
					Key anotherKey = (Key) anObject;
					// This reads this.id directly, so an id is needed here. Args compare element
					// by element, and properties compare only when both are non-null or both are
					// null.
					ret = this.id.equals(anotherKey.id)
							&& Arrays.equals(args, anotherKey.args);
					if (prop != null) {
						ret = ret && prop.equals(anotherKey.prop);
					} else {
						ret = ret && anotherKey.prop == null;
					}
				}
			} else {
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * 数据编码
	 */
	@Override
	public boolean onEncode(JSONObject obj) throws JSONException {
		// 编码
		obj.put("ei", key.id);
		if (duration > 0) {
			obj.put("du", duration);
		}
		// An event with neither args nor properties still gets an empty "kv" object.
		if (key.prop == null && key.args == null) {
			// 表明是Custom类型的事件
			obj.put("kv", new JSONObject());
		}

		if (key.args != null) {
			JSONArray array = new JSONArray();
			for (String arg : key.args) {
				array.put(arg);
			}
			obj.put("ar", array);
		}
		if (key.prop != null) {
			JSONObject json = new JSONObject();
			try {
				for (Map.Entry<Object, Object> entry : key.prop.entrySet()) {
					json.put(entry.getKey().toString(), entry.getValue()
							.toString());
				}
			} catch (Exception e) {
				// If building string pairs fails, the Properties map is handed to JSONObject
				// directly instead.
				json = new JSONObject(key.prop);
			}
			obj.put("kv", json);
		}
		return true;

	}

	@Override
	public EventType getType() {
		return EventType.CUSTOM;
	}
}
