/*
 * Internal event of type STOP_SERVICE_TYPE with no payload, so its encoded form holds only the
 * type code, optional source and an empty "o" object.
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * stop the PushProcess(include stop PushService,kill the PushProcess)
 * 
 */
public class StopPushServiceEvent extends InternalEvent {

    public int getType() {
        return InternalEvent.STOP_SERVICE_TYPE;
    }

    protected void onEncode(final JSONObject data) throws JSONException {

    }

    protected void onDecode(final JSONObject data) throws JSONException {

    }
}
