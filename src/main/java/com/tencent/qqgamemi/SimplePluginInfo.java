package com.tencent.qqgamemi;

import com.tencent.component.plugin.PluginInfo;

/**
 * The part of a plugin's info that the game sees: its id and version.
 */
public class SimplePluginInfo {
    public String pluginId;
    public int version;

    /**
     * The two fields are copied here, so later changes to the PluginInfo do not show.
     */
    SimplePluginInfo(PluginInfo pluginInfo) {
        this.pluginId = pluginInfo.pluginId;
        this.version = pluginInfo.version;
    }
}
