/*
 * Acknowledges a pushed message by echoing its msgid and seq with a status st; org.json drops any
 * key whose put value is null.
 */
package com.tencent.xinge.core.msg.external;

import org.json.JSONException;
import org.json.JSONObject;

public class PushACK extends ExternalMsg {
	
	public String msgid;
	
	public String seq;
	
	public int st;

	@Override
	public int getType() {
		return ExternalMsg.REPLY_PUSH_MSG_TYPE;
	}

	@Override
	protected void onEncode(JSONObject jo) throws JSONException {
		jo.put("msgid", msgid);
		jo.put("seq", seq);
		jo.put("st", st);
	}

	@Override
	protected void onDecode(JSONObject jo) throws JSONException {
	}

}
