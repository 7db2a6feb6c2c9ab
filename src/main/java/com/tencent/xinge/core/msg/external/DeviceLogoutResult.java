/*
 * Holds the status of a logout reply (type 41): st keeps -1 if the st key is absent, and a
 * non-numeric value throws JSONException.
 */
package com.tencent.xinge.core.msg.external;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLogoutResult extends ExternalMsg {
	
	public int st = -1;

	@Override
	public int getType() {
		return ExternalMsg.DEVICE_LOGOUT_RESULT_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
		if (jo.has("st"))
			this.st = jo.getInt("st");
	}

}
