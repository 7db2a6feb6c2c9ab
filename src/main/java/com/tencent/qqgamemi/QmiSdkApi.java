/*
 * Exposes a static SDK facade that turns each public call into a named string command for the core
 * plugin, sent through the QmiCorePluginManager singleton. Writes go through invokeQmiWriteCmd,
 * and reads go through invokeQmiReadCmd, which can return a value and can also carry a
 * ReadDataCallback. While the manager reports its platform as not yet initialised, commands are
 * appended to a shared queue guarded by a lock instead of being sent. sendPendingCmds later drains
 * that queue in arrival order. A few methods first call init to record the application context and
 * initialise the manager.
 */
package com.tencent.qqgamemi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.component.plugin.PluginCommander;
import com.tencent.component.plugin.PluginInfo;
import com.tencent.component.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class QmiSdkApi {


    private static final String         TAG                            = "QmiSdkApi";

    /**
     * Most command names below are built from this prefix, so changing it renames them all;
     * CMD_SIMULATE_START_QMI spells the same prefix out literally and would not follow such a
     * change.
     */
    private static final String         CMD_PREFIX                     = "qmi.";
    /**
     * Package-private so that other classes in this package can pass it to invokeQmiWriteCmd,
     * which is package-private too.
     */
    static final String                 CMD_SIMULATE_START_QMI         =  "qmi.simulateStartQmi";
    private static final String         CMD_START_QMI                  = CMD_PREFIX + "startQmi";
    private static final String         CMD_HIDE_QMI                   = CMD_PREFIX + "hideQmi";
    private static final String         CMD_STOP_QMI                   = CMD_PREFIX + "stopQmi";
    private static final String         CMD_SCROLL_TO_SIDE             = CMD_PREFIX + "scrollToSide";
    private static final String         CMD_SET_GAME_ENGINE_TYPE       = CMD_PREFIX + "setGameEngineType";
    private static final String         CMD_GET_VERSION_CODE           = CMD_PREFIX + "getVersionCode";
    private static final String         CMD_GET_VERSION_NAME           = CMD_PREFIX + "getVersionName";
    private static final String         CMD_SET_EXTRA_SETTING_DESC     = CMD_PREFIX + "setExtraSettingDesc";
    private static final String         CMD_BEGIN_DRAW                 = CMD_PREFIX + "beginDraw";
    private static final String         CMD_END_DRAW                   = CMD_PREFIX + "endDraw";
    private static final String         CMD_ON_START_RECORD_VIDEO      = CMD_PREFIX + "onStartRecordVideo";
    private static final String         CMD_ON_STOP_RECORD_VIDEO       = CMD_PREFIX + "onStopRecordVideo";
    private static final String         CMD_ON_UPDATE_VIDEO_FRAME      = CMD_PREFIX + "onUpdateVideoFrame";
    private static final String         CMD_ON_GAME_ENTER_FOREGROUND   = CMD_PREFIX + "onGameEnterForeground";
    private static final String         CMD_ON_GAME_ENTER_BACKGROUND   = CMD_PREFIX + "onGameEnterBackground";
    private static final String         CMD_START_QMI_SERVICE          = CMD_PREFIX + "startQmiService";
    private static final String         CMD_SET_PRE_DOWNLOAD_APK_PATH  = CMD_PREFIX + "setPreDownloadApkPath";
    private static final String         CMD_START_PLUGIN               = CMD_PREFIX + "startPlugin";
    private static final String         CMD_WRITE_COMMAND_TO_PLUGIN    = CMD_PREFIX + "writeCommandToPlugin";
    private static final String         CMD_READ_DATA_FROM_PLUGIN      = CMD_PREFIX + "readDataFromPlugin";
    private static final String         CMD_GET_PLUGIN_LIST            = CMD_PREFIX + "getPluginList";
    private static final String         CMD_GET_QMI_SHOW_TYPE          = CMD_PREFIX + "getQmiShowType";
    private static final String         CMD_SET_QMI_SHOW_TYPE          = CMD_PREFIX + "setQmiShowType";
    private static final String         CMD_SET_CO_CHANNEL              = CMD_PREFIX + "setCoChannel";

    private static final String         KEY_GAME_ENGINE_TYPE           = "key_game_engine_type";

    /**
     * Application Context
     */
    public static Context appContext;

    /**
     * Queue of QmiCommand objects recorded while the platform is not ready, in the order they
     * arrived; every access here holds pendingLock.
     */
    private static ArrayList          pendingCommands        = new ArrayList();
    /**
     * Only the write lock is ever taken in this class, so it works as a plain mutual-exclusion
     * lock around the queue.
     */
    private static ReadWriteLock      pendingLock            = new ReentrantReadWriteLock();

    /**
     * Integer operation codes offered to callers; nothing in this class reads them.
     */
    public interface QmiOperation {
        public static int OPERATION_LOGIN = 200;
        public static int OPERATION_LOGOUT = 201;
        public static int OPERATION_UPDATE_GAMEINFO = 140;
        public static int OPERATION_MSDK_LOGIN = 230;
        public static int OPERATION_MSDK_LOGOUT = 231;
        public static int OPERATION_GETQIMEI = 220; // 获取QIMEI
        public static int OPERATION_WAKEUP  = 240;
    }

    /**
     * Does not call init, so before the platform is ready this command is only queued.
     */
    public static void setGameEngineType(String gameEngineType) {
        invokeQmiWriteCmd(CMD_SET_GAME_ENGINE_TYPE, gameEngineType);
    }

    public static void setExtraSettingDescription(String description) {
        invokeQmiWriteCmd(CMD_SET_EXTRA_SETTING_DESC, description);
    }

    /**
     * 展示qMi
     * @param context
     * @param config
     */
    public static void showQMi(Context context, String config){
        // Initialises from this context first; the command that follows may still be queued if the
        // platform is not ready yet.
        init(context);
        // Both values travel as one Object[] argument, with the context first and the config
        // second.
        invokeQmiWriteCmd(CMD_START_QMI, new Object[]{context, config});
    }

    /**
     * 隐藏或者展示已经展示的qmi
     * @param context
     */
    public static void scollToSide(Context context) {
        init(context);
        invokeQmiWriteCmd(CMD_SCROLL_TO_SIDE, context);
    }

    /**
     * 获取版本号
     * @return
     */
    public static int getVersionCode() {
        // A constant returned locally; no command is sent to the plugin.
        return 502;
    }

    public static String getVersionName() {
        return "1.5.3.45";
    }

    public static int beginDraw() {
        // The result is 0 when the command was queued, when the read threw (invokeQmiReadCmd
        // swallows it), or when the plugin returned null.
        Object res = invokeQmiReadCmd(CMD_BEGIN_DRAW, null);

        if (res != null) {
            return (Integer)res;
        } else {
            return 0;
        }
    }

    public static int endDraw() {
        // Same fallback to 0 as beginDraw when no result comes back.
        Object res = invokeQmiReadCmd(CMD_END_DRAW, null);
        if (res != null) {
            return (Integer)res;
        } else {
            return 0;
        }
    }

    /**
     * 隐藏qMi
     * @param context
     */
    public static void hideQMi(Context context) {
        init(context);
        invokeQmiWriteCmd(CMD_HIDE_QMI, context);
    }

    /**
     * 彻底关闭游戏mi
     * @param context
     */
    public static void stopQMi(Context context) {
        // Calls init even for a stop, so a stop issued before any show still initialises the
        // manager from this context.
        init(context);
        invokeQmiWriteCmd(CMD_STOP_QMI, context);
    }

    /**
     * 设置预下载apk路径
     * @param context
     */
    public static void setPreDownloadApkPath(Context context, String apkPath) {
        init(context);
        invokeQmiWriteCmd(CMD_SET_PRE_DOWNLOAD_APK_PATH, new Object[]{context, apkPath});
    }

    /**
     * 设置 channel
     * @param channelName
     */
    public static void setCoChannel(String channelName) {
        invokeQmiWriteCmd(CMD_SET_CO_CHANNEL, channelName);
    }

    public static void onStartRecordVideo() {
        // Delegates with a start time of 0.
        onStartRecordVideo(0);
    }

    public static void onStartRecordVideo(long startTimeMilli) {
        // The long is autoboxed to a Long and passed as the whole argument.
        invokeQmiWriteCmd(CMD_ON_START_RECORD_VIDEO, startTimeMilli);
    }

    public static void onStopRecordVideo() {
        invokeQmiWriteCmd(CMD_ON_STOP_RECORD_VIDEO, null);
    }

    public static void onUpdateVideoFrame() {
        invokeQmiWriteCmd(CMD_ON_UPDATE_VIDEO_FRAME, null);
    }

    public static void onGameEnterForeground() {
        invokeQmiWriteCmd(CMD_ON_GAME_ENTER_FOREGROUND, null);
    }

    public static void onGameEnterBackground() {
        invokeQmiWriteCmd(CMD_ON_GAME_ENTER_BACKGROUND, null);
    }

    /**
     * 启动插件
     * @param pluginId
     * @param intent
     */
    public static void startPlugin(String pluginId, Intent intent) {
        invokeQmiWriteCmd(CMD_START_PLUGIN, new Object[]{pluginId, intent});
    }

    /**
     * 向插件写入数据或者指令
     * @param pluginId
     * @param cmd
     * @param args
     */
    public static void writeCommandToPlugin(String pluginId, String cmd, Object args) {
        // The three values are packed into one array in the order pluginId, cmd, args.
        invokeQmiWriteCmd(CMD_WRITE_COMMAND_TO_PLUGIN, new Object[]{pluginId, cmd, args});
    }

    /**
     * 给来显服务发送命令
     * @param context
     * @param cmd
     * @param args
     */
    public static void notifyQmiService(Context context, int cmd, Bundle args) {
        // Sent under CMD_START_QMI_SERVICE, with the int cmd boxed to an Integer at index 1 of the
        // array; unlike showQMi, init is not called.
        invokeQmiWriteCmd(CMD_START_QMI_SERVICE, new Object[]{context, cmd, args});
    }

    private static Object invokeQmiReadCmd(String cmd, Object args) {
        // Reads without a callback, so a queued read gives its caller nothing but null.
        return invokeQmiReadCmd(cmd, args, null);
    }

    /**
     * 给来显同步发送命令，并返回结果
     * @param cmd
     * @param args
     * @return
     */
    private static Object invokeQmiReadCmd(String cmd, Object args, PluginCommander.ReadDataCallback readDataCallback) {
        Object result = null;
        try {
            // Fast path without the lock. The check is repeated under the lock so that a command
            // cannot be added after sendPendingCmds has already drained the queue, where it would
            // never be sent.
            if (QmiCorePluginManager.getInstance().isPlatformInitDone()) {
                Log.i(TAG, "invokeQmiReadCmd:[cmd:" + cmd + "|args:" + args +"]");
                result = QmiCorePluginManager.getInstance().readData("com.tencent.qqgamemi.plugin.core", cmd, args, null,readDataCallback);
            } else {

                boolean platformInitDone = false;
                try {
                    pendingLock.writeLock().lock();
                    // check again
                    if (!QmiCorePluginManager.getInstance().isPlatformInitDone()) {
                        Log.i(TAG, "add read cmd to pending list:[cmd:" + cmd + "|args:" + args +"]");
                        // A queued read returns null at once; its result can only reach the caller
                        // through the stored callback, if one was given.
                        pendingCommands.add(new QmiCommand(cmd,args, readDataCallback));
                    } else {
                        platformInitDone = true;
                    }
                } finally {
                    pendingLock.writeLock().unlock();
                }
                // platform became ready meanwhile, send directly
                if (platformInitDone) {
                    Log.i(TAG, "invokeQmiReadCmd:[cmd:" + cmd + "|args:" + args +"] when platformInit");
                    // Sent after the lock is released, so the plugin call never holds up threads
                    // waiting to enqueue.
                    result = QmiCorePluginManager.getInstance().readData("com.tencent.qqgamemi.plugin.core", cmd, args, null,readDataCallback);
                }
            }
        } catch (Exception e) {
            // Any exception from the manager is logged and swallowed, leaving result null.
            Log.e(TAG, e.getMessage() ,e);
        }
        return result;
    }

    public static Object readDataFromPlugin(String pluginId, String key, Object args, Object opt) {
        return readDataFromPlugin(pluginId,key,args,opt,null);
    }

    public static Object readDataFromPlugin(String pluginId, String key, Object args, Object opt, PluginCommander.ReadDataCallback readDataCallback){
        // The callback rides inside the args array as its fifth element rather than as the read
        // callback parameter, so if this read is queued its QmiCommand holds a null
        // readDataCallback.
        return invokeQmiReadCmd(CMD_READ_DATA_FROM_PLUGIN, new Object[]{pluginId,key,args,opt,readDataCallback});
    }

    /**
     * Write counterpart of invokeQmiReadCmd, using the same unlocked check and the same re-check
     * under the lock, but with no result.
     */
    static void invokeQmiWriteCmd(String cmd, Object args) {
        try {
            if (QmiCorePluginManager.getInstance().isPlatformInitDone()) {
                Log.i(TAG, "invokeQmiWriteCmd:[cmd:" + cmd + "|args:" + args +"]");
                QmiCorePluginManager.getInstance().writeCommand("com.tencent.qqgamemi.plugin.core", cmd, args);
            } else {

                boolean platformInitDone = false;
                try {
                    pendingLock.writeLock().lock();
                    // check again
                    if (!QmiCorePluginManager.getInstance().isPlatformInitDone()) {
                        Log.i(TAG, "add write cmd to pending list:[cmd:" + cmd + "|args:" + args +"]");
                        // Queued through the two-argument constructor, so readCommand stays false
                        // and sendPendingCmds will use writeCommand.
                        pendingCommands.add(new QmiCommand(cmd,args));
                    } else {
                        platformInitDone = true;
                    }
                } finally {
                    pendingLock.writeLock().unlock();
                }
                // platform became ready meanwhile, send directly
                if (platformInitDone) {
                    Log.i(TAG, "invokeQmiWriteCmd:[cmd:" + cmd + "|args:" + args +"] when platformInit");
                    QmiCorePluginManager.getInstance().writeCommand("com.tencent.qqgamemi.plugin.core", cmd, args);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that the command was lost.
            Log.e(TAG, e.getMessage() ,e);
        }
    }

    /**
     * 设置调整用户显示类型
     * @param hall
     */
    public static void setQmiShowType(boolean hall) {
        // The boolean is boxed and sent as the whole argument.
        invokeQmiWriteCmd(CMD_SET_QMI_SHOW_TYPE, hall);
    }

    /**
     * 获取当前用户显示类型
     * @param callback
     */
    public static void getQmiShowType(final GetQmiShowTypeCallback callback) {
        // Without a callback nothing is sent at all, because the answer is only delivered through
        // the callback.
        if (callback != null) {
            invokeQmiReadCmd(CMD_GET_QMI_SHOW_TYPE, null, new PluginCommander.ReadDataCallback() {
                @Override
                public void onReadDataFinish(String s, Object o) {
                    // Only an Integer equal to 1 maps to true; for example 0, 2, null or a String
                    // all report false.
                    if(o != null && o instanceof Integer){
                        Integer status = (Integer) o;
                        LogUtil.i(TAG, "getQmiShowType result :" + status);
                        callback.onGetQmiShowType(status == 1);
                    }else{
                        LogUtil.i(TAG, "getQmiShowType result : unknow");
                        callback.onGetQmiShowType(false);
                    }
                }
            });
        } else {
            Log.i(TAG, "getQmiShowType failed[ callback is null ]");
        }
    }

    /**
     * 获取插件列表
     * @param callback
     * @return
     */
    public static ArrayList getPluginList(final GetPluginListCallback callback){
        // The synchronous result is converted and returned, and when a callback is given the
        // anonymous callback converts the asynchronous list too; a queued command makes the return
        // value null.
        Object res = invokeQmiReadCmd(CMD_GET_PLUGIN_LIST,null, new PluginCommander.ReadDataCallback(){
            @Override
            public void onReadDataFinish(String s, Object o) {
                // getPluginVersionCode passes null here, so in that case only the returned value
                // matters.
                if(callback != null){
                    @SuppressWarnings("unchecked")
                    List<PluginInfo> plugins = (List<PluginInfo>)o;
                    callback.onGetPluginListFinish(convertSimplePluginInfo(plugins));
                }
            }
        });
        // A null result yields null rather than an empty list.
        return convertSimplePluginInfo((List<PluginInfo>) res);
    }

    /**
     * Returns null for null input; null entries are skipped, so for example [a, null, b] becomes a
     * list of two SimplePluginInfo.
     */
    static ArrayList convertSimplePluginInfo(List<PluginInfo> pluginInfos){
        ArrayList simplePluginInfos = null;
        if(pluginInfos != null){
            simplePluginInfos = new ArrayList();
            for(PluginInfo pluginInfo : pluginInfos){
                if(pluginInfo != null){
                    simplePluginInfos.add(new SimplePluginInfo(pluginInfo));
                }
            }
        }
        return simplePluginInfos;
    }

    public static int getPluginVersionCode(String pluginId) {
        // Stays 0 when the id is empty or null, or when no plugin matches.
        int version = 0;
        if (!TextUtils.isEmpty(pluginId)) {
            // Passes no callback, so only the synchronous result is used.
            ArrayList pluginInfos = getPluginList(null);
            // A null or empty list, as happens when the read was queued, falls back to the
            // manager's own plugin infos.
            if(pluginInfos != null && pluginInfos.size() > 0){
                Iterator iterator = pluginInfos.iterator();
                while(iterator.hasNext()) {
                    SimplePluginInfo next = (SimplePluginInfo)iterator.next();
                    // Matches ignoring case and stops at the first hit.
                    if (next != null && pluginId.equalsIgnoreCase(next.pluginId)) {
                        version = next.version;
                        break;
                    }
                }

            }else{
                List<PluginInfo> pluginInfos2 = QmiCorePluginManager.getInstance().getPluginInfos();
                if(pluginInfos2 != null){
                    Iterator iterator = pluginInfos2.iterator();
                    while(iterator.hasNext()) {
                        PluginInfo next = (PluginInfo)iterator.next();
                        if (next != null && pluginId.equalsIgnoreCase(next.pluginId)) {
                            version = next.version;
                            break;
                        }
                    }
                }
            }
        }
        return version;
    }

    /**
     * 发送等待数据
     */
    static void sendPendingCmds(){
        // Takes a snapshot of the queue and clears it under the lock, then sends every command
        // after releasing it, so plugin calls never run while the lock is held.
        ArrayList tmpCommands = null;
        //step1: 取出缓存的命令
        try {
            pendingLock.writeLock().lock();
            tmpCommands = new ArrayList(pendingCommands);
            pendingCommands.clear();
        } finally {
            pendingLock.writeLock().unlock();
        }
        // Commands go out in the order they were queued, with reads and writes interleaved as they
        // were issued.
        for (Object obj : tmpCommands) {
            QmiCommand command = (QmiCommand)obj;
            LogUtil.d(TAG, "send pending cmd:" + command.cmd + " | isReadCommand:" + command.readCommand);
            try {
                if(command.readCommand){
                    QmiCorePluginManager.getInstance().readData("com.tencent.qqgamemi.plugin.core", command.cmd, command.args, null, command.readDataCallback);
                }else{
                    QmiCorePluginManager.getInstance().writeCommand("com.tencent.qqgamemi.plugin.core", command.cmd, command.args);
                }
            } catch (Exception e) {
                // Each command has its own catch, so one failing command does not stop the rest
                // from being sent.
                Log.e(TAG, e.getMessage() ,e);
            }
        }

    }

    /**
     * A queued command with its argument and, for reads, the callback that receives the result.
     */
    private static class QmiCommand{
        String cmd;
        Object args;
        /**
         * Set only by the three-argument constructor, even when the callback passed to it is null.
         */
        boolean readCommand;
        PluginCommander.ReadDataCallback readDataCallback;

        QmiCommand(String cmd, Object args){
            this.cmd = cmd;
            this.args = args;
        }

        QmiCommand(String cmd, Object args, PluginCommander.ReadDataCallback readDataCallback){
            this(cmd,args);
            this.readDataCallback = readDataCallback;
            this.readCommand = true;
        }
    }

    /**
     * Every failure is caught inside, so callers always go on to send their command.
     */
    private static void init(Context context){
        try {
            Log.i(TAG, "QmiSdkApi init --> context:" + context);
            if(appContext == null && context != null){
                // Stores the application context rather than the context passed in, and only the
                // first time.
                appContext = context.getApplicationContext();
            }
            if(context != null){
                // Runs for every non-null context, not only the first one.
                QmiCorePluginManager.initialize(context);
            }
        } catch (Throwable e) {
            // Catching Throwable keeps init errors from reaching the public method; its command
            // still takes the normal sent-or-queued path.
            Log.e(TAG, "QmiSdkApi init error! " + e.getMessage(), e);
        }
    }

    public interface GetQmiShowTypeCallback{
        /**
         * 获取来显展示类型回调接口
         * @param hall
         */
        void onGetQmiShowType(boolean hall);
    }

    /**
     * The list delivered here comes from convertSimplePluginInfo, so it may be null when the
     * plugin returns no list.
     */
    public interface GetPluginListCallback{
        /**
         * 获取插件列表回调接口
         * @param simplePluginInfos
         */
        void onGetPluginListFinish(ArrayList simplePluginInfos);
    }
}
