package com.tencent.component.plugin;

/** Stand-in for the plugin host (outside SDK): a plugin's id and version. */
public class PluginInfo {
    public String pluginId;
    public int version;

    public PluginInfo(String pluginId, int version) {
        this.pluginId = pluginId;
        this.version = version;
    }
}
