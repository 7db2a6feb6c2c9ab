/*
 * Marks a keep-alive: encode sends it as the lone byte 1 without JSON, and decode builds one for
 * that byte.
 */
package com.tencent.xinge.core.msg.external;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatMsg extends ExternalMsg {

	@Override
	public int getType() {
		return ExternalMsg.HEARTBEAT_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
	}

}
