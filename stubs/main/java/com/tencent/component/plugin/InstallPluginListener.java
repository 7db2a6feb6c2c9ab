package com.tencent.component.plugin;

/** Stand-in for the plugin host (outside SDK): how an install ends. */
public interface InstallPluginListener {
    void onInstallSuccess();

    void onInstallFailed(String msg);

    abstract class Stub implements InstallPluginListener {
    }
}
