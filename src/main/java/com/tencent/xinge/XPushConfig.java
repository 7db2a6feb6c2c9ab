/*
 * Holds process-wide static SDK settings. The push-enabled flag is read by XPush.start, and debug
 * logging is delegated to Logger. Channel and app key are cached: they can be set directly or are
 * loaded lazily from manifest meta-data on first read. The device token comes from
 * DeviceToken.load.
 */
package com.tencent.xinge;

import android.content.Context;

import com.tencent.xinge.common.CommonHelper;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.core.push.DeviceToken;

/**
 * 信鸽push配置类
 *
 */
public class XPushConfig {

    /**
     * if push service is enable
     */
    private static boolean pushEnable = true;

    /**
     * Stays null until set or resolved. Once it is non-null, the meta-data is no longer read.
     */
    private static String channel = null;

    private static String appkey = null;

    public static boolean isDebugEnable() {
        return Logger.isDebugEnable();
    }

    /**
     * @param debugEnable
     *            whether log message should be displayed
     */
    public static void setDebugEnable(boolean debugEnable) {
        Logger.setDebugEnable(debugEnable);
    }

    /**
     * 
     * @return whether push service is enable
     */
    public static boolean isPushEnable() {
        return pushEnable;
    }

    public static void setPushEnable(boolean pushEnable) {
        XPushConfig.pushEnable = pushEnable;
    }

    /**
     * 设置应用渠道
     * 
     * @param context
     * @param value
     */
    public static void setChannel(Context context, String value) {
        // Setting null makes the next getChannel read the manifest meta-data again.
        channel = value;
    }

    /**
     * 获取本应用的渠道。<br/>
     * 
     * 未手动设置时从AndroidManifest中读取如下meta-data字段（key为XPUSH_CHANNEL，value为渠道值）
     * <code><pre>
     * < meta-data android:name="XPUSH_CHANNEL" android:value="channel"/>
     * </code></pre>
     * 
     * @return 返回应用的渠道号，如果未配置则返回空
     */
    public static synchronized String getChannel(Context context) {
        // Looks up the meta-data only while nothing is cached, so a value set manually always wins
        // over the manifest.
        if (channel == null) {
            Object tmp = CommonHelper.getMetaData(context, "XPUSH_CHANNEL", null);
            if (tmp != null) {
                channel = tmp.toString();
            }
        }

        // A missing channel is logged only in debug mode, while a missing app key below is always
        // logged as an error.
        if (channel == null) {
            if (XPushConfig.isDebugEnable()) {
                Logger.e("!!!channel not set!!!");
            }
        }
        return channel;
    }

    /**
     * set appkey manually
     * 
     * @param context
     * @param value
     */
    public static void setAppKey(Context context, String value) {
        appkey = value;
    }

    /**
     * 获取本应用的appkey。
     * <p/>
     * 未手动设置时从AndroidManifest中读取如下meta-data字段（key为XPUSH_APPKEY，value为应用的appkey）
     * 
     * <code><pre>
     * < meta-data android:name="XPUSH_APPKEY" android:value="your app key"/>
     * </code></pre>
     * 
     * @param context
     * @return
     */
    public static synchronized String getAppKey(Context context) {
        // Same lazy lookup as getChannel, reading the XPUSH_APPKEY meta-data. The result is cached
        // once it is found.
        if (appkey == null) {
            Object tmp = CommonHelper.getMetaData(context, "XPUSH_APPKEY", null);
            if (tmp != null) {
                appkey = tmp.toString();
            }
        }

        if (appkey == null) {
            Logger.error("!!!appkey not set!!!");
        }

        return appkey;
    }

    /**
     * 获取当前应用用户的deviceToken
     * 
     * @param context 不能为空
     * @return
     */
    public static String getDeviceToken(Context context) {
        String token = null;
        do {
            if (CommonHelper.isNullContext(context, "XPush.getDeviceToken()...")) {
                break;
            }
            // The token stays null when the context is null or DeviceToken.load returns nothing.
            DeviceToken deviceToken = DeviceToken.load(context);
            if (deviceToken != null) {
                token = deviceToken.getToken();
            }
        } while (false);
        return token;
    }

}
