/*
 * Base of the internal events passed as a JSON string inside an Android Intent. encode builds an
 * envelope with the type code under "t", the optional src under "s" and a subclass payload under
 * "o" filled by onEncode, and toIntent puts that string in an Intent extra. fromIntent reads the
 * extra back, and decode maps "t" to a new subclass instance whose onDecode fills it from "o".
 * encode and decode log any exception and return null.
 */
package com.tencent.xinge.core.msg.internal;

import android.content.Intent;

import com.tencent.xinge.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternalEvent {
    
    /**
     * Type codes written under "t". decode's switch maps each code to its subclass, so adding an
     * event type needs a constant, a getType returning it and a case in decode;
     * PACKAGE_REMOVED_TYPE has no case there, so it decodes to null.
     */
    public static final int STOP_SERVICE_TYPE = 1;     //stop push service
    public static final int REGISTER_APP_TYPE = 2;     //register the app info to the Server
    public static final int SERVICE_LOCATION_TYPE = 3;     //get/set the service location
    public static final int MESSAGE_TYPE = 4;
    public static final int HEART_BEAT_TYPE = 5;
    public static final int SAVE_DEVICE_TOKEN_TYPE = 6;
    public static final int RECONNECT_PUSH_SERVER_TYPE = 7;
    public static final int SET_TAG_TYPE = 8;
    public static final int DEL_TAG_TYPE = 9;
    public static final int SET_ALIAS_NAME_TYPE = 10;
    public static final int DEL_ALIAS_NAME_TYPE = 11;
    
    public static final int START_SERVICE_TYPE = 100; //start push service
    
    public static final int PACKAGE_REMOVED_TYPE = 70;
    
    /**
     * Optional sender tag: written only when non-null, and restored only when the "s" key is
     * present.
     */
    protected String src;
    
    public String getSrc(){
        return src;
    }

    public void setSrc(final String src) {
        this.src = src;
    }

    /**
     * Each subclass returns its own constant; encode writes it under "t", and decode uses it to
     * choose the class.
     */
    public abstract int getType();

    public String encode() {

        try {

            JSONObject data = new JSONObject();

            data.put("t", this.getType());
            
            if(src != null){
                data.put("s", src);
            }

            // The subclass writes into its own nested object, so its keys stay apart from the
            // envelope keys "t" and "s".
            JSONObject obj = new JSONObject();
            onEncode(obj);

            data.put("o", obj);

            return data.toString();
        } catch (Exception e) {
            // Any failure, including a JSONException thrown by onEncode, is logged and gives a
            // null result.
            Logger.e(e);
            return null;
        }
    }

    /**
     * fromIntent reads back the same "internal-data" extra, so the extra name must match on both
     * sides.
     */
    public Intent toIntent() {

        Intent it = new Intent("com.tencent.xinge.push.action.internal");

        String data = encode();

        it.putExtra("internal-data", data);
        it.putExtra("XINGE.VERSION", "1.1.4");


        return it;
    }

    public static InternalEvent fromIntent(final Intent it) {

        String data = it.getStringExtra("internal-data");

        return decode(data);
    }

    /**
     * Example: {"t":5,"o":{}} yields a HeartbeatEvent with null src, and {"t":2,"s":"x","o":{}} a
     * RegisterAppEvent whose src is "x".
     */
    public static InternalEvent decode(final String msg) {

        try {
            JSONObject data = new JSONObject(msg);

            // getInt throws when "t" is missing or not numeric, and the catch below turns that
            // into a null result.
            int type = data.getInt("t");

            InternalEvent event = null;

            switch (type) {
            case InternalEvent.STOP_SERVICE_TYPE:
                event = new StopPushServiceEvent();
                break;
            case InternalEvent.REGISTER_APP_TYPE:
                event = new RegisterAppEvent();
                break;
            case InternalEvent.SERVICE_LOCATION_TYPE:
                event = new ServiceLocationEvent();
                break;
            case InternalEvent.MESSAGE_TYPE:
                if (Logger.isDebugEnable()) {
                    Logger.d("SHOW_NOTIFICATION_TYPE");
                }
                event = new MessageEvent();
                break;
            case InternalEvent.HEART_BEAT_TYPE:
                event = new HeartbeatEvent();
                break;
            case InternalEvent.SAVE_DEVICE_TOKEN_TYPE:
                event = new SaveDeviceTokenEvent();
                break;
            case InternalEvent.RECONNECT_PUSH_SERVER_TYPE:
                event = new ReconnectPushServerEvent();
                break;
            case InternalEvent.START_SERVICE_TYPE:
                event = new StartPushServiceEvent();
                break;
            case InternalEvent.SET_TAG_TYPE:
                event = new SetTagEvent();
                break;
            case InternalEvent.DEL_TAG_TYPE:
                event = new DelTagEvent();
                break;
            case InternalEvent.SET_ALIAS_NAME_TYPE:
                event = new SetAliasNameEvent();
                break;
            case InternalEvent.DEL_ALIAS_NAME_TYPE:
                event = new DelAliasNameEvent();
                break;
            default:
                if (Logger.isDebugEnable()) {
                    Logger.e("Invalid type:" + type
                            + " to decode internal msg");
                }
                break;
            }

            if (event != null) {
                // getJSONObject throws when "o" is absent, so every known type, even one without a
                // payload, needs "o" or decode returns null.
                JSONObject o = data.getJSONObject("o");
                event.onDecode(o);
            }
            
            // src is restored after onDecode, so subclass decoding cannot override it.
            if(data.has("s")){
                event.src = data.getString("s");
            }

            return event;

        } catch (Exception e) {
            Logger.e(e);
        }

        return null;
    }

    /**
     * Subclasses add their fields to the empty object passed in; a throw here aborts encode.
     */
    protected abstract void onEncode(final JSONObject data)
            throws JSONException;

    /**
     * Subclasses read their fields from the "o" object; a throw here makes decode return null.
     */
    protected abstract void onDecode(final JSONObject data)
            throws JSONException;
}
