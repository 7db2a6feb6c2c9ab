/*
 * Sends the device's identifiers to register it: the constructor takes them, and onEncode writes
 * imei as ui, mac as mc and androidId as aid.
 */
package com.tencent.xinge.core.msg.external;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrationMsg extends ExternalMsg {
	
	public String androidId = null;
	
	public String imei = null;
	
	public String mac = null;
	

	public DeviceRegistrationMsg(String aid, String imei, String mac) {
		this.androidId = aid;
		this.imei = imei;
		this.mac = mac;
	}

	@Override
	public int getType() {
		return ExternalMsg.DEVICE_REGISTER_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
		// Null identifiers are left out of the JSON instead of being written.
		if (this.imei != null)
			jo.put("ui", this.imei);
		
		if (this.mac != null)
			jo.put("mc", this.mac);
		
		if (this.androidId != null)
			jo.put("aid", this.androidId);
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
	}
}
