/*
 * Internal event of type MESSAGE_TYPE carrying a message string under "msg" and an integer mtype
 * under "mtype", which stays -1 until set.
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SHOW_NOTIFICATION_TYPE
 * 
 */
public class MessageEvent extends InternalEvent {

    public String msg = null;
    public int mtype = -1;
    public String ky = null;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public int getType() {
        return InternalEvent.MESSAGE_TYPE;
    }

    @Override
    protected void onEncode(final JSONObject data) throws JSONException {

        data.put("msg", this.msg);
        data.put("mtype", mtype);
    }

    @Override
    protected void onDecode(final JSONObject data) throws JSONException {

        // getString and getInt throw when a key is missing, so decode returns null for a payload
        // lacking either key.
        this.msg = data.getString("msg");
        this.mtype = data.getInt("mtype");
    }
}
