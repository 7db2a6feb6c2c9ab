/*
 * Internal event of type START_SERVICE_TYPE with no payload; its code is 100 rather than one in
 * the 1 to 11 run.
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPushServiceEvent extends InternalEvent{

    @Override
    public int getType() {
        return InternalEvent.START_SERVICE_TYPE;
    }

    @Override
    protected void onEncode(JSONObject data) throws JSONException {
    }

    @Override
    protected void onDecode(JSONObject data) throws JSONException {
    }
    
}
