package com.tencent.component.plugin;

/** Stand-in for the plugin host (outside SDK): a loaded plugin's command channel. */
public interface PluginCommander {
    interface ReadDataCallback {
        void onReadDataFinish(String cmd, Object data);
    }

    Object readData(String cmd, Object args, Object opt, ReadDataCallback callback);

    void writeCommand(String cmd, Object args);
}
