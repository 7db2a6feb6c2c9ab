/*
 * Internal event of type SERVICE_LOCATION_TYPE carrying one location string under "l".
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * set the Service Location to Client
 * 
 */
public class ServiceLocationEvent extends InternalEvent {

    public String location;

    public ServiceLocationEvent(final String location) {
        this.location = location;
    }

    /**
     * Needed by InternalEvent.decode, which creates the event empty and lets onDecode set the
     * location.
     */
    public ServiceLocationEvent() {
    }

    public int getType() {
        return InternalEvent.SERVICE_LOCATION_TYPE;
    }

    protected void onEncode(final JSONObject data) throws JSONException {

        data.put("l", this.location);
    }

    protected void onDecode(final JSONObject data) throws JSONException {

        // getString throws when "l" is missing, so decode then returns null.
        this.location = data.getString("l");
    }

}
