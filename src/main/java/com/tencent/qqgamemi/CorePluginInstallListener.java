/*
 * Relays a core plugin install outcome from the listener stub to the task's manager, releasing the
 * task and reporting a code chosen by success and the upgrade flag.
 */
package com.tencent.qqgamemi;

import com.tencent.component.plugin.InstallPluginListener;
import com.tencent.component.utils.log.LogUtil;

class CorePluginInstallListener extends InstallPluginListener.Stub {
    final QmiCorePluginManager.InstallTask installTask;

    CorePluginInstallListener(QmiCorePluginManager.InstallTask task) {
        this.installTask = task;
    }

    @Override
    public void onInstallSuccess() {
        this.installTask.release();
        this.installTask.manager.reportResult(this.installTask.isUpgrade ? 562 : 560, this.installTask.pluginId, this.installTask.callbackData, null);
    }

    @Override
    public void onInstallFailed(String msg) {
        LogUtil.i("QmiCorePluginManager", "install core plugin failed [msg:" + msg + "]");
        // Release is skipped once the task is marked reported, but the failure is still reported;
        // a failed upgrade sends 563 with msg.
        if (!this.installTask.isReported) {
            this.installTask.release();
        }
        this.installTask.manager.reportResult(this.installTask.isUpgrade ? 563 : 561, this.installTask.pluginId, this.installTask.callbackData, msg);
    }
}
