/*
 * Internal event of type HEART_BEAT_TYPE with no payload: both hooks leave the "o" object empty,
 * so only the type and optional source travel.
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatEvent extends InternalEvent{

    @Override
    public int getType() {
        return InternalEvent.HEART_BEAT_TYPE;
    }

    @Override
    protected void onEncode(final JSONObject data) throws JSONException {
        
    }

    @Override
    protected void onDecode(final JSONObject data) throws JSONException {
        
    }

    
    
}
