package com.tencent.qqgamemi;

import android.content.Context;

import com.tencent.component.plugin.PluginCommander;
import com.tencent.component.plugin.PluginInfo;
import com.tencent.component.plugin.PluginManager;
import com.tencent.component.utils.log.LogUtil;

import java.util.List;

/**
 * Brings up the overlay's core plugin through the plugin host: installs it when absent, upgrades
 * it when the bundled one is newer, then loads it. Once it is loaded the platform is ready and
 * the commands QmiSdkApi held are sent.
 */
public class QmiCorePluginManager {
    private static final String TAG = "QmiCorePluginManager";
    static final String CORE_PLUGIN_ID = "com.tencent.qqgamemi.plugin.core";

    /**
     * Created eagerly. initialize() locks on this object, so checking and setting pluginManager
     * happen once even with concurrent callers.
     */
    private static final QmiCorePluginManager instance = new QmiCorePluginManager();

    /**
     * The core plugin bundled with the game.
     */
    PluginInfo plugin;
    private PluginManager pluginManager;
    /**
     * Volatile because it is set on whichever thread loads the plugin and read by
     * isPlatformInitDone from other threads.
     */
    private volatile boolean platformInitDone = false;

    public static QmiCorePluginManager getInstance() {
        return instance;
    }

    /**
     * Only the first call starts the init, off the main thread.
     */
    static void initialize(Context context) {
        synchronized (instance) {
            // A set pluginManager means init has already started, so later calls return without
            // starting a second thread.
            if (instance.pluginManager != null) {
                return;
            }
            instance.pluginManager = PluginManager.getInstance(context.getApplicationContext());
            instance.plugin = instance.pluginManager.getBuiltinPluginInfo(CORE_PLUGIN_ID);
        }
        // The install or load runs on its own thread, outside the lock.
        new Thread(new PluginInitTask(instance)).start();
    }

    /**
     * Installs when nothing is installed or the installed version is lower than the bundled one;
     * for example, installed 3 and bundled 5 installs as an upgrade. An equal or higher installed
     * version is loaded as it is.
     */
    void init(PluginInfo plugin) {
        PluginInfo installed = pluginManager.getPluginInfo(CORE_PLUGIN_ID);
        if (installed == null || installed.version < plugin.version) {
            InstallTask task = new InstallTask(this, CORE_PLUGIN_ID, installed != null, plugin);
            pluginManager.installPlugin(plugin, new CorePluginInstallListener(task));
        } else {
            loadCorePlugin();
        }
    }

    void reportResult(int code, String pluginId, Object callbackData, String msg) {
        LogUtil.i(TAG, "core plugin install result [code:" + code + "|pluginId:" + pluginId + "|data:" + callbackData + "|msg:" + msg + "]");
    }

    /**
     * Only a successful load marks the platform ready and sends QmiSdkApi's pending commands.
     * After a failure, isPlatformInitDone stays false.
     */
    void loadCorePlugin() {
        if (pluginManager.loadPlugin(CORE_PLUGIN_ID)) {
            platformInitDone = true;
            QmiSdkApi.sendPendingCmds();
        } else {
            LogUtil.i(TAG, "load core plugin failed");
        }
    }

    public boolean isPlatformInitDone() {
        return platformInitDone;
    }

    /**
     * Needs initialize() to have run, since pluginManager is used without a check.
     */
    public Object readData(String pluginId, String cmd, Object args, Object opt, PluginCommander.ReadDataCallback callback) {
        return pluginManager.getPlugin(pluginId).readData(cmd, args, opt, callback);
    }

    public void writeCommand(String pluginId, String cmd, Object args) {
        pluginManager.getPlugin(pluginId).writeCommand(cmd, args);
    }

    public List<PluginInfo> getPluginInfos() {
        // Gives null, not an empty list, before initialize().
        return pluginManager == null ? null : pluginManager.getPluginInfos();
    }

    /**
     * One install of the core plugin. Released once, after which the manager loads the plugin.
     */
    static class InstallTask {
        final QmiCorePluginManager manager;
        final String pluginId;
        final boolean isUpgrade;
        final Object callbackData;
        boolean isReported = false;

        InstallTask(QmiCorePluginManager manager, String pluginId, boolean isUpgrade, Object callbackData) {
            this.manager = manager;
            this.pluginId = pluginId;
            this.isUpgrade = isUpgrade;
            this.callbackData = callbackData;
        }

        void release() {
            // Marked reported before the callback task runs.
            isReported = true;
            new PluginCallbackTask(this).run();
        }
    }
}
