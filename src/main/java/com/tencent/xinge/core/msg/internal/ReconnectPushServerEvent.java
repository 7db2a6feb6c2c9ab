/*
 * Internal event of type RECONNECT_PUSH_SERVER_TYPE with no payload; only the type code and
 * optional source are sent.
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class ReconnectPushServerEvent extends InternalEvent{

    @Override
    public int getType() {
        return InternalEvent.RECONNECT_PUSH_SERVER_TYPE;
    }

    @Override
    protected void onEncode(JSONObject data) throws JSONException {
        
    }

    @Override
    protected void onDecode(JSONObject data) throws JSONException {

    }
    
    
}
