/*
 * Internal event of type REGISTER_APP_TYPE carrying an app key, package name, app version and
 * channel. The Context constructor fills them from XPushConfig, the Context's package name and
 * CommonHelper before sending, while decode uses the package-private no-argument constructor and
 * then onDecode.
 */
package com.tencent.xinge.core.msg.internal;

import android.content.Context;

import com.tencent.xinge.XPushConfig;
import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * register App Info to PushSerive
 * 
 */
public class RegisterAppEvent extends InternalEvent {

    public String appkey = null;
    public String packageName = null;
    public String appver = null;
    public String channel = null;

    /**
     * InternalEvent.decode, in the same package, calls this before onDecode sets the fields.
     */
    RegisterAppEvent() {
    }

    public RegisterAppEvent(final Context ctx) {
        this.appkey = XPushConfig.getAppKey(ctx);
        this.packageName = ctx.getPackageName();
        this.appver = CommonHelper.getCurAppVersion(ctx);
        this.channel = XPushConfig.getChannel(ctx);
    }

    public int getType() {
        return InternalEvent.REGISTER_APP_TYPE;
    }

    protected void onEncode(final JSONObject data) throws JSONException {

        // Keys "apn", "ky", "av" and "ch" must match the ones read in onDecode.
        CommonHelper.jsonPut(data, "apn", this.packageName);
        CommonHelper.jsonPut(data, "ky", this.appkey);
        CommonHelper.jsonPut(data, "av", this.appver);
        CommonHelper.jsonPut(data, "ch", this.channel);
    }

    protected void onDecode(final JSONObject data) throws JSONException {

        // Each value is cast to String, so a non-string value for one of these keys throws
        // ClassCastException, which decode catches and turns into a null event.
        this.packageName = (String) CommonHelper.jsonGet(data, "apn", null);
        this.appkey = (String) CommonHelper.jsonGet(data, "ky", null);
        this.appver = (String) CommonHelper.jsonGet(data, "av", null);
        this.channel = (String) CommonHelper.jsonGet(data, "ch", null);
    }
}
