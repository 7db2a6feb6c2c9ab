/*
 * Carries four app identification strings to the server: the constructor fills them, onEncode
 * writes them under the short keys ky, apn, av and ch, and onDecode reads the same four keys back,
 * so a decoded copy mirrors an encoded one.
 */
package com.tencent.xinge.core.msg.external;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRegistrationMsg extends ExternalMsg {
	
	private String ky = null;
	
	private String apn = null;
	
	private String av = null;
	
	private String ch = null;
	
	/**
	 * Leaves every field null; onDecode can fill them afterwards.
	 */
	public AppRegistrationMsg() {	
	}
	
	public AppRegistrationMsg(String appkey, String packagename, String appver, String channel) {
		this.ky = appkey;
		this.apn = packagename;
		this.av = appver;
		this.ch = channel;
	}
	
	@Override
	public int getType() {
		return ExternalMsg.APP_REGISTER_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
		CommonHelper.jsonPut(jo, "ky", this.ky);
		CommonHelper.jsonPut(jo, "apn", this.apn);
		CommonHelper.jsonPut(jo, "av", this.av);
		CommonHelper.jsonPut(jo, "ch", this.ch);
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
		this.ky = (String)CommonHelper.jsonGet(jo, "ky", null);
		this.apn = (String)CommonHelper.jsonGet(jo, "apn", null);
		this.av = (String)CommonHelper.jsonGet(jo, "av", null);
		this.ch = (String)CommonHelper.jsonGet(jo, "ch", null);
	}

}
