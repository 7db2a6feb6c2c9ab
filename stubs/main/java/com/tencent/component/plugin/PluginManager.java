package com.tencent.component.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's plugin host (outside code, not rebuilt): it ships the overlay's core
 * plugin at BUILTIN_VERSION, keeps what is installed in memory and loads the plain CorePlugin.
 */
public class PluginManager {
    public static final int BUILTIN_VERSION = 2;
    private static PluginManager instance;
    private final Map<String, PluginInfo> installed = new LinkedHashMap<String, PluginInfo>();
    private final Map<String, PluginCommander> loaded = new HashMap<String, PluginCommander>();

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public PluginInfo getBuiltinPluginInfo(String pluginId) {
        return new PluginInfo(pluginId, BUILTIN_VERSION);
    }

    public synchronized PluginInfo getPluginInfo(String pluginId) {
        return installed.get(pluginId);
    }

    public void installPlugin(PluginInfo plugin, InstallPluginListener listener) {
        synchronized (this) {
            installed.put(plugin.pluginId, plugin);
            loaded.remove(plugin.pluginId);
        }
        listener.onInstallSuccess();
    }

    public synchronized boolean loadPlugin(String pluginId) {
        if (!installed.containsKey(pluginId)) {
            return false;
        }
        if (!loaded.containsKey(pluginId)) {
            loaded.put(pluginId, new CorePlugin(this));
        }
        return true;
    }

    public synchronized List<PluginInfo> getPluginInfos() {
        return new ArrayList<PluginInfo>(installed.values());
    }

    public synchronized PluginCommander getPlugin(String pluginId) {
        return loaded.get(pluginId);
    }
}
