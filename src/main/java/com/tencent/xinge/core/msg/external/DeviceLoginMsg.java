/*
 * Describes a device login for encode: the caller sets the device token and network type, and
 * onEncode writes them as dt and tn along with the fixed sv string. Decoding reads nothing, and
 * ExternalMsg.decode never builds this type.
 */
package com.tencent.xinge.core.msg.external;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLoginMsg extends ExternalMsg {
	
	private String networkType = null;
	
	/**
	 * Sent unchanged with every login; no setter changes it.
	 */
	private String sv = "1.1.4";
	
	private String deviceToken;

	public DeviceLoginMsg() {
	}
	
	public String getNetworkType() {
		return this.networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}
	
	public String getDeviceToken() {
		return this.deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	@Override
	public int getType() {
		return ExternalMsg.DEVICE_LOGIN_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
		CommonHelper.jsonPut(jo, "dt", this.deviceToken);
		CommonHelper.jsonPut(jo, "tn", this.networkType);	
		CommonHelper.jsonPut(jo, "sv", this.sv);			
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
	}

}
