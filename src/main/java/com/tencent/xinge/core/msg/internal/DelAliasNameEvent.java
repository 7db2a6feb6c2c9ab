/*
 * Holds a tag JSON object, a package name and an app key as an internal event of type
 * DEL_ALIAS_NAME_TYPE. InternalEvent.encode calls onEncode to fill the nested "o" payload, and
 * InternalEvent.decode creates this class for that type code and then calls onDecode to restore
 * the three fields.
 */
package com.tencent.xinge.core.msg.internal;

import com.tencent.xinge.common.CommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DelAliasNameEvent  extends InternalEvent{
    
    private String packageName = null;
    
    private JSONObject tagMap = null;
    
    private String appKey = null;
    
    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appkey) {
        this.appKey = appkey;
    }
    
    
    public JSONObject getTagMap() {
        return tagMap;
    }

    public void setTagMap(JSONObject tagMap) {
        this.tagMap = tagMap;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    
    
    public int getType(){
        return InternalEvent.DEL_ALIAS_NAME_TYPE;
    }
    
    /**
     * Writes under "tag", "apn" and "ky"; onDecode reads these same keys, so any rename must
     * change both methods.
     */
    protected void onEncode(JSONObject data) throws JSONException{
        CommonHelper.jsonPut(data, "tag", this.tagMap);
        CommonHelper.jsonPut(data, "apn", this.packageName);
        CommonHelper.jsonPut(data, "ky", this.appKey);
    }
    
    protected void onDecode(JSONObject data) throws JSONException{
        // The package name and app key are turned into strings with toString, while the tag object
        // is cast to JSONObject.
        this.packageName = CommonHelper.jsonGet(data, "apn", null).toString();
        this.tagMap = (JSONObject)CommonHelper.jsonGet(data, "tag", null);
        this.appKey = CommonHelper.jsonGet(data, "ky", null).toString();
    }
}
