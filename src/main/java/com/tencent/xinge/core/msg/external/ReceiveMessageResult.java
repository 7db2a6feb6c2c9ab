/*
 * Holds a pushed message decoded from type 21. onDecode copies msg, apn and ky as strings, copies
 * seq when present, and lifts msgid out of msg when msg is a JSON object.
 */
package com.tencent.xinge.core.msg.external;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveMessageResult extends ExternalMsg {
	
	public String msg = null;
	
	public String apn = null;
	
	public String ky = null;
	
	public String msgid;
	
	public String seq;

	public ReceiveMessageResult() {		
	}

	@Override
	public int getType() {
		return ExternalMsg.RECEIVE_MESSAGE_RESULT_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
		Object obj = CommonHelper.jsonGet(jo, "msg", null);
		if (obj != null) {
			this.msg = obj.toString();
			// For example, a msg of {"msgid":"7"} stores its JSON text in msg and "7" in msgid; a
			// plain string msg leaves msgid null.
			if (obj instanceof JSONObject) {
				JSONObject jso = (JSONObject)obj;
				if (jso.has("msgid"))
					this.msgid = jso.getString("msgid");
			}
		}
		
		obj = CommonHelper.jsonGet(jo, "apn", null);
		if (obj != null)
			this.apn = obj.toString();
		
		obj = CommonHelper.jsonGet(jo, "ky", null);
		if (obj != null)
			this.ky = obj.toString();
		
		if (jo.has("seq"))
			this.seq = jo.getString("seq");
	}

}
