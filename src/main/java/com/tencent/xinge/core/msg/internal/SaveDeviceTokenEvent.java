/*
 * Internal event of type SAVE_DEVICE_TOKEN_TYPE carrying four optional strings: dt, imei, mac and
 * aid.
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveDeviceTokenEvent extends InternalEvent {

    public String dt;

    public String imei;

    public String mac;

    public String aid;

    public int getType() {
        return InternalEvent.SAVE_DEVICE_TOKEN_TYPE;
    }

    @Override
    protected void onEncode(final JSONObject data) throws JSONException {

        // Each field is written only when non-null, and onDecode sets a field only when its key is
        // present, so an unset field stays null after a round trip.
        if (this.dt != null) {
            data.put("dt", this.dt);
        }

        if (this.imei != null) {
            // The stored keys differ from the field names: imei goes under "ui", mac under "mc"
            // and aid under "ai".
            data.put("ui", this.imei);
        }

        if (this.mac != null) {
            data.put("mc", this.mac);
        }

        if (this.aid != null) {
            data.put("ai", this.aid);
        }
    }

    @Override
    protected void onDecode(final JSONObject data) throws JSONException {

        if (data.has("dt")) {
            this.dt = data.getString("dt");
        }

        if (data.has("ui")) {
            this.imei = data.getString("ui");
        }

        if (data.has("mc")) {
            this.mac = data.getString("mc");
        }

        if (data.has("ai")) {
            this.aid = data.getString("ai");
        }
    }

}
