/*
 * Builds a request that removes alias entries: setters supply the package name, app key and a JSON
 * map, and onEncode writes them as apn, ky and tag next to the type code 25 that encode adds.
 */
package com.tencent.xinge.core.msg.external;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DelAliasNameMsg extends ExternalMsg {
	
	private String packageName = null;

	private JSONObject tagMap = null;
	
	private String ky = null;
	
	public String getAppKey() {
		return ky;
	}

	public void setAppKey(String appKey) {
		this.ky = appKey;
	}
	
	public JSONObject getTagMap() {
		return tagMap;
	}
	
	public void setTagMap(JSONObject tagMap) {
		this.tagMap = tagMap;
	}

	public DelAliasNameMsg() {
		
	}
			
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public int getType() {
		return ExternalMsg.DEL_APP_ALIAS_NAME_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
		CommonHelper.jsonPut(jo, "tag", this.tagMap);
		CommonHelper.jsonPut(jo, "apn", this.packageName);
		CommonHelper.jsonPut(jo, "ky", this.ky);
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
		this.packageName = (String)CommonHelper.jsonGet(jo, "apn", null);
		// These casts throw ClassCastException if a key holds a value of another JSON type, for
		// example a plain string under tag.
		this.tagMap = (JSONObject)CommonHelper.jsonGet(jo, "tag", null);
		this.ky = (String)CommonHelper.jsonGet(jo, "ky", null);
	}
}
