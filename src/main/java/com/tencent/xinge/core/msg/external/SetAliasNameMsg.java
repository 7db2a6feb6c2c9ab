/*
 * Sends an alias assignment with type 24: the constructor takes the package name, tag map and app
 * key, and onEncode writes them as apn, tag and ky.
 */
package com.tencent.xinge.core.msg.external;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAliasNameMsg extends ExternalMsg {
	
	private String packageName = null;

	private String ky = null;
	
	private JSONObject tagsMap = null;
	
	public SetAliasNameMsg(String packageName, JSONObject tagsMap, String appKey) {
		this.packageName = packageName;
		this.tagsMap = tagsMap;
		this.ky = appKey;
	}
	
	@Override
	public int getType() {
		return ExternalMsg.SET_APP_ALIAS_NAME_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
		// Each null field is left out of the JSON, not sent as an empty value.
		if (packageName != null)
			jo.put("apn", packageName);
		if (tagsMap != null)
			jo.put("tag", tagsMap);
		if (ky != null)
			jo.put("ky", ky);
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
	}
}
