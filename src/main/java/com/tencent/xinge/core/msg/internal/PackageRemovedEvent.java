/*
 * Internal event naming a removed app's package; the package name, its only payload, is written to
 * and read from JSON under the key "apn".
 */
package com.tencent.xinge.core.msg.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * an app that used the push service was removed
 */
public class PackageRemovedEvent extends InternalEvent {

    public String packageName;

    public PackageRemovedEvent(final String packageName) {
        this.packageName = packageName;
    }

    public int getType() {
        return InternalEvent.PACKAGE_REMOVED_TYPE;
    }

    protected void onEncode(final JSONObject data) throws JSONException {
        data.put("apn", this.packageName);
    }

    protected void onDecode(final JSONObject data) throws JSONException {
        // getString throws JSONException when "apn" is missing, so decoding fails instead of
        // leaving the name null.
        this.packageName = data.getString("apn");
    }
}
