/*
 * Runnable that asks the install task's manager to load the core plugin when run.
 */
package com.tencent.qqgamemi;

class PluginCallbackTask implements Runnable {
    final QmiCorePluginManager.InstallTask installTask;

    PluginCallbackTask(QmiCorePluginManager.InstallTask task) {
        this.installTask = task;
    }

    @Override
    public void run() {
        this.installTask.manager.loadCorePlugin();
    }
}
