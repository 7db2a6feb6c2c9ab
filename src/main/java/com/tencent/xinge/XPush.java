/*
 * Implements the push SDK's public entry point as one singleton that holds the application context
 * and a started flag. start stores the context, checks that the manifest grants three network
 * permissions and that XPushConfig has push enabled, then calls PushManager.init and marks the SDK
 * started. The tag and alias methods trim and validate their input into a one-entry map, wrap it
 * as JSON in an event carrying the package name and app key, and broadcast the event's intent. The
 * activity and message hooks read statistics extras from intents and report analytics events. The
 * instance getters read applicationContext, so start must have set it before they run.
 */
package com.tencent.xinge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.xinge.common.CommonHelper;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.MessageHelper;
import com.tencent.xinge.common.PushHelper;
import com.tencent.xinge.common.PushPreferences;
import com.tencent.xinge.core.analytics.Analytics;
import com.tencent.xinge.core.msg.internal.DelAliasNameEvent;
import com.tencent.xinge.core.msg.internal.DelTagEvent;
import com.tencent.xinge.core.msg.internal.SetAliasNameEvent;
import com.tencent.xinge.core.msg.internal.SetTagEvent;
import com.tencent.xinge.core.push.PushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 信鸽sdk接口类
 *
 */
public class XPush {

    /**
     * singleton pattern
     */
    private static XPush singleton = new XPush();
    /**
     * Set to true only at the end of a successful start and cleared by stop. It is what makes a
     * second start return early instead of calling PushManager.init again.
     */
    private boolean started = false;
    /**
     * Assigned in start from application.getApplicationContext(). Every getter below dereferences
     * it without a check.
     */
    private Context applicationContext = null;

    private XPush() {
    }

    private boolean isStarted() {
        return started;
    }

    private void setStarted(boolean started) {
        this.started = started;
    }

    static XPush singleton() {
        return singleton;
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    ApplicationInfo getAppInfo() {
        // singleton() and this are the same object here, because the private constructor allows
        // only the one static instance.
        return singleton().getApplicationContext().getApplicationInfo();
    }

    PackageManager getPackageManager() {
        return singleton().getApplicationContext().getPackageManager();
    }

    int getAppIcon() {
        ApplicationInfo ai = singleton().getAppInfo();
        // Returns -1 when there is no ApplicationInfo, so callers can tell "no icon" apart from a
        // real resource id.
        return ai != null ? ai.icon : -1;
    }

    String getAppName() {
        // Resolves the human-readable label through the PackageManager. Returns null only when
        // getAppInfo returns null.
        return (singleton().getAppInfo() != null ?
                singleton().getPackageManager().getApplicationLabel(singleton().getAppInfo()).toString() : null);
    }

    String getPackageName() {
        return singleton().getApplicationContext().getPackageName();
    }

    /**
     * 检测应用AndroidManifest.xml中是否有添加所需要的权限
     *
     * @param permission
     * @return
     */
    private boolean checkRequiredPermission(final String permission) {
        boolean ret = true;
        // Asks the PackageManager whether this app's own package holds the permission, which
        // reflects what the manifest declares.
        if (PackageManager.PERMISSION_GRANTED == singleton().getPackageManager().checkPermission(permission, singleton()
                .getPackageName())) {
            ret = true;
        } else {
            ret = false;
            Logger.error("AndroidManifest.xml missing required permission: " + permission);
        }
        return ret;
    }

    private boolean checkManifest() {
        boolean ret = true;

        // Uses &= rather than && so that every permission is checked and each missing one is
        // logged, not only the first.
        ret &= checkRequiredPermission(android.Manifest.permission.INTERNET);
        ret &= checkRequiredPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
        ret &= checkRequiredPermission(android.Manifest.permission.ACCESS_WIFI_STATE);

        return ret;

    }

    /**
     * 启动xpush服务为该应用提供push支持
     * <p/>
     * 本方法会检测当前应用是否有所需的权限, 以及push服务是否被禁用.
     *
     * @param application 请将你的application或者包含该sdk的application实例传递进来
     * @return 是否启动成功
     */
    public synchronized static boolean start(Application application) {
        boolean result = false;

        // A null application throws at once, even when the SDK is already started.
        if (application == null) {
            throw new NullPointerException("Application argument must not be null");
        }

        // An SDK that is already started returns false, so false can mean either a failed start or
        // one that is already running.
        if (singleton().isStarted()) {
            if (Logger.isDebugEnable()) {
                Logger.d("XPush Service is running now.");
            }
            return result;
        }

        // Must come before checkManifest, because the permission check reaches the PackageManager
        // through this context.
        singleton().setApplicationContext(application.getApplicationContext());

        // do/while(false) acts as a block that can be left early: each break leaves result false
        // and skips PushManager.init.
        do {
            result = singleton().checkManifest();
            if (!result) {
                break;
            }

            // The flag is read only here. Calling XPushConfig.setPushEnable(false) later does not
            // stop a service that is already running.
            if (XPushConfig.isPushEnable() == false) {
                result = false;
                Logger.error("XPush service is disable");
                break;
            }

            PushManager.init(application);

            // The flag is set only after PushManager.init returns. If init throws, the exception
            // reaches the caller and started stays false.
            singleton().setStarted(true);
            result = singleton().isStarted();
        } while (false);

        return result;
    }

    /**
     * 停止xpush服务
     *
     * @param context
     */
    public synchronized static void stop(Context context) {
        // Stops the service whether or not start ever succeeded, then clears the flag so that
        // start can run again.
        PushHelper.stopPushService(context);
        singleton().setStarted(false);
    }

    /**
     * 设置用户标签
     *
     * @param context
     * @param tag
     */
    static void setTag(Context context, String tag) {
        // A null value becomes "-" in the three-argument overload.
        setTag(context, tag, null);
    }

    /**
     * 设置用户标签
     *
     * @param context
     * @param tagKey
     * @param tagValue 为空时使用"-"
     * @return 是否设置成功
     */
    public static boolean setTag(Context context, String tagKey, String tagValue) {
        boolean ret = false;
        do {
            try {
                if (CommonHelper.isNullContext(context, "QPushHelper.setTag()...")) {
                    break;
                }

                // makeStringFine's result is still checked for null and empty below, so either
                // outcome is rejected.
                final String tagName = CommonHelper.makeStringFine(tagKey);
                String tagVal = CommonHelper.makeStringFine(tagValue);

                if (tagName == null || tagName.length() == 0) {
                    Logger.error("tagValue in QPushHelper.setTag() cann't be null or empty!");
                    break;
                }

                // The limit is on String.length(), which counts UTF-16 chars. A 257-character key
                // is rejected and false is returned.
                if (tagName.length() > 256) {
                    Logger.error("tagName exceed 256 bytes.");
                    break;
                }

                Map<String, String> tagsMap = new HashMap<String, String>();
                // Each tag key gets a value. For example, setTag(ctx, "vip", null) sends the map
                // {"vip":"-"}.
                if (tagVal == null || tagVal.length() == 0) {
                    tagVal = "-";
                }

                if (tagVal.length() > 256) {
                    Logger.e("tagValue exceed 256 bytes.");
                    break;
                }
                tagsMap.put(tagName, tagVal);
                // The single-entry map goes to the private overload, which checks the context
                // again and builds the broadcast.
                ret = setTag(context, tagsMap);

            } catch (Throwable e) {
                // Any Throwable, including one from the broadcast, is logged and turns into a
                // false return.
                Logger.e(e);
            }

        } while (false);
        return ret;
    }

    /**
     * 设置用户标签
     *
     * @param context
     * @param tagsMap 用户的tags列表
     * @return
     */
    private static boolean setTag(Context context, Map<String, String> tagsMap) {
        boolean ret = false;

        do {

            if (CommonHelper.isNullContext(context, "XPush.setTag()...")) {
                break;
            }

            if (tagsMap == null || tagsMap.size() == 0) {
                Logger.error("tagsMap in XPush.setTag() cann't be null or empty!");
                break;
            }

            // The app key may be null when neither setAppKey nor the manifest meta-data provides
            // it; getAppKey logs that case.
            final SetTagEvent event = new SetTagEvent();
            event.setPackageName(context.getPackageName());
            event.setTagMap(new JSONObject(tagsMap));
            event.setAppKey(XPushConfig.getAppKey(context));

            Intent intent = event.toIntent();

            // Sent as a normal unordered broadcast with no receiver permission. true only means
            // the intent was sent, not that the tag was stored anywhere.
            context.sendBroadcast(intent, null);

            ret = true;
        } while (false);
        return ret;
    }

    /**
     * 删除用户的tag
     *
     * @param context
     * @param tagKey
     */
    static void delTag(Context context, String tagKey) {
        // The empty value becomes "-" later, so deleting by key alone sends {key:"-"}.
        delTag(context, tagKey, "");
    }

    /**
     * 删除用户的tag
     *
     * @param context
     * @param tagKey
     * @param tagValue
     * @return
     */
    public static boolean delTag(Context context, String tagKey, String tagValue) {
        boolean ret = false;
        do {
            try {
                if (CommonHelper.isNullContext(context, "XPush.setTag()...")) {
                    break;
                }

                final String tagName = CommonHelper.makeStringFine(tagKey);
                String tagVal = CommonHelper.makeStringFine(tagValue);

                if (tagName == null || tagName.length() == 0) {
                    Logger.error("tagKey in XPush.delTag() cann't be null or empty!");
                    break;
                }

                if (tagName.length() > 256) {
                    Logger.error("tagName exceed 256 bytes.");
                    break;
                }

                // An empty value is replaced with "-" the same way as in setTag, so the delete map
                // always has a value.
                if (tagVal == null || tagVal.length() == 0) {
                    tagVal = "-";
                }

                Map<String, String> tagsList = new HashMap<String, String>();
                tagsList.put(tagName, tagVal);
                ret = delTag(context, tagsList);

            } catch (Throwable e) {
                Logger.e(e);
            }
        } while (false);

        return ret;
    }

    /**
     * 删除用户的tag
     *
     * @param context
     * @param tagsList
     * @return
     */
    static boolean delTag(Context context, Map<String, String> tagsList) {
        boolean ret = false;

        do {

            if (CommonHelper.isNullContext(context, "XPush.delTag()...")) {
                break;
            }

            if (tagsList == null || tagsList.size() == 0) {
                Logger.error("tagsList in XPush.delTag() cann't be null or empty!");
                break;
            }

            DelTagEvent event = new DelTagEvent();
            event.setPackageName(context.getPackageName());
            event.setTagMap(new JSONObject(tagsList));
            event.setAppKey(XPushConfig.getAppKey(context));
            Intent intent = event.toIntent();
            // Unlike setTag, tag deletion goes out as an ordered broadcast.
            context.sendOrderedBroadcast(intent, null);
            ret = true;

        } while (false);

        return ret;
    }

    /**
     * @param context
     * @param aliasName
     */
    public static void setAliasName(Context context, String aliasName) {
        // Returns nothing, so every rejection or exception is visible only in the log.
        do {
            try {
                if (CommonHelper.isNullContext(context, "XPush.setAliasName()...")) {
                    break;
                }

                String aliasNameValue = CommonHelper.makeStringFine(aliasName);
                if (aliasNameValue == null || aliasNameValue.length() == 0) {
                    Logger.error("aliasName in XPush.setAliasName() cann't be null or empty!");
                    break;
                }
                if (aliasNameValue.length() > 256) {
                    Logger.error("aliasName exceed 256 bytes.");
                    break;
                }
                Map<String, String> tagsList = new HashMap<String, String>();
                // The same fixed key names both the local preference entry and the entry in the
                // broadcast map.
                String key = "xg_kw_tag_001_alias";
                tagsList.put(key, aliasNameValue);
                // The alias is saved before the event is built. If building or sending the intent
                // throws, the new alias stays saved and the exception is only logged.
                PushPreferences.putString(context, "xg_kw_tag_001_alias", aliasNameValue);
                Logger.d("set alias name:" + aliasNameValue);

                SetAliasNameEvent event = new SetAliasNameEvent();
                event.setPackageName(context.getPackageName());
                event.setTagMap(new JSONObject(tagsList));
                event.setAppKey(XPushConfig.getAppKey(context));

                Intent intent = event.toIntent();
                context.sendOrderedBroadcast(intent, null);
            } catch (Throwable e) {
                Logger.e(e);
            }
        } while (false);
    }

    /**
     * @param context
     * @param aliasName
     */
    public static void delAliasName(Context context, String aliasName) {
        do {
            try {
                if (CommonHelper.isNullContext(context, "XPush.delAliasName()...")) {
                    break;
                }

                String aliasNameValue = CommonHelper.makeStringFine(aliasName);
                if (aliasNameValue == null || aliasNameValue.length() == 0) {
                    Logger.error("aliasName in XPush.delAliasName() cann't be null or empty!");
                    break;
                }
                if (aliasNameValue.length() > 256) {
                    Logger.error("aliasName exceed 256 bytes.");
                    break;
                }
                Map<String, String> tagsList = new HashMap<String, String>();
                String key = "xg_kw_tag_001_alias";
                tagsList.put(key, aliasNameValue);
                // The local copy is cleared only when it matches the stored alias, but the delete
                // event is broadcast in either case. For example, with "bob" stored,
                // delAliasName(ctx, "alice") keeps "bob" and still broadcasts "alice".
                String originValue = getAliasName(context);
                if (originValue.equals(aliasNameValue)) {
                    PushPreferences.putString(context, "xg_kw_tag_001_alias", "");
                    Logger.d("delete alias name:" + aliasNameValue);
                } else {
                    Logger.w("alias name:  is not equals the old one :" + aliasNameValue + originValue);
                }


                DelAliasNameEvent event = new DelAliasNameEvent();
                event.setPackageName(context.getPackageName());
                event.setTagMap(new JSONObject(tagsList));
                event.setAppKey(XPushConfig.getAppKey(context));

                Intent intent = event.toIntent();
                context.sendOrderedBroadcast(intent, null);
            } catch (Throwable e) {
                Logger.e(e);
            }
        } while (false);
    }

    /**
     * Returns "" when the context is null, and otherwise the stored alias with "" as the default.
     */
    static String getAliasName(Context context) {
        String ret = "";
        if (CommonHelper.isNullContext(context, "XPush.getAliasName()...")) {
            return ret;
        }
        ret = PushPreferences.getString(context, "xg_kw_tag_001_alias", "");
        return ret;
    }

    /**
     * 仅检查context是否为空
     *
     * @param context 不允许为空
     */
    public static void requestDeviceToken(Context context) {
        do {
            if (CommonHelper.isNullContext(context, "XPush.requestDeviceToken()...")) {
                break;
            }
        } while (false);
    }

    /**
     * 设置自定义的notificationBuilder
     *
     * @param notificationBulderId 自定义的notificationbuilder id。该值范围为[1, 4096].
     * @param builder
     */
    public static void setNotificationBuilder(Context context, int notificationBulderId, PushNotificationBuilder builder) {

        do {
            if (CommonHelper.isNullContext(context, "XPush.setNotificationBuilder()...")) {
                break;
            }

            // The range is inclusive. Ids 1 and 4096 are accepted, while 0 and 4097 are logged and
            // ignored.
            if (notificationBulderId < 1
                    || notificationBulderId > 4096) {

                Logger.error("notificationBulderId out of range [1, 4096].");
                break;
            }

            if (builder == null) {
                Logger.error("notificationBuilder is null.");
                break;
            }

            // Stored through MessageHelper under the id, so getNotificationBuilder can later look
            // it up with the same id.
            MessageHelper.saveNotificationBuilder(context, notificationBulderId, builder);

        } while (false);
    }

    /**
     * The lookup is passed straight to MessageHelper, with no context or range check here.
     */
    public static PushNotificationBuilder getNotificationBuilder(Context context,
                                                                 int notificationBuilderId) {

        return MessageHelper.getNotificationBuilder(context, notificationBuilderId);
    }

    /**
     * 手动统计接口
     *
     * <p/>
     * 在Activity的onStart方法中调用本方法
     *
     * @param activity
     */
    public static void activityStarted(Activity activity) {
        try {
            do {
                if (CommonHelper.isNullContext(activity, "XPush.activityStarted()...")) {
                    break;
                }

                Intent intent = activity.getIntent();
                // Only intents that carry the statistics message-type extra are tracked; -1 means
                // the extra is absent.
                if (intent.getIntExtra(XPushConstants.TAG_XINGE_STATISTICS_MSG_TYPE, -1) != -1) {
                    // opened event
                    Properties prop1 = new Properties();
                    // Properties rejects null values, so a missing msgid extra throws here; the
                    // outer catch logs it and neither event is sent.
                    prop1.setProperty(XPushConstants.TAG_MSGID, intent.getStringExtra(XPushConstants.TAG_MSGID));
                    prop1.setProperty(XPushConstants.TAG_NOTIFICATION_ACTION_TYPE, String.valueOf(intent.getIntExtra(XPushConstants.TAG_NOTIFICATION_ACTION_TYPE, 0)));
                    Analytics.trackMtaCustomEvent(activity, "MTA_PUSH_O", prop1);

                    // session event for in app
                    Properties prop2 = new Properties();
                    prop2.setProperty("activity", activity.getClass().getName());
                    // Opens a timed event keyed by the activity's class name. activityStoped
                    // closes it with the same event name and property.
                    Analytics.trackMtaCustomBeginEvent(activity, "MTA_PUSH_T", prop2);
                }

            } while (false);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * 手动统计接口
     *
     * <p/>
     * 在Activity的onStop方法中调用本方法
     *
     * @param activity
     */
    public static void activityStoped(Activity activity) {
        try {
            do {
                if (CommonHelper.isNullContext(activity, "XPush.activityStoped()...")) {
                    break;
                }

                Properties prop = new Properties();
                prop.setProperty("activity", activity.getClass().getName());
                // The end event is sent on every stop, whether or not activityStarted opened a
                // matching begin event.
                Analytics.trackMtaCustomEndEvent(activity, "MTA_PUSH_T", prop);
            } while (false);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    static void onMessageReceived(Context context, Intent intent) {
        do {
            if (CommonHelper.isNullContext(context, "XPush.onMessageReceived()...")) {
                break;
            }

            if (intent == null) {
                break;
            }

            int msgType = -1;
            // Intents without the statistics message-type extra are ignored, so only
            // push-delivered intents count as received.
            if ((msgType = intent.getIntExtra(XPushConstants.TAG_XINGE_STATISTICS_MSG_TYPE, -1)) == -1) {
                break;
            }

            String msgId = intent.getStringExtra(XPushConstants.TAG_MSGID);

            // submit received event
            Properties prop = new Properties();
            prop.setProperty(XPushConstants.TAG_MSGID, msgId);
            Analytics.trackMtaCustomEvent(context, "MTA_PUSH_R", prop);
        } while (false);
    }
}
