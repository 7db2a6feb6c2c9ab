/*
 * Runnable that, when run, calls the manager's init with the manager's own plugin field.
 */
package com.tencent.qqgamemi;

class PluginInitTask implements Runnable {
    final QmiCorePluginManager manager;

    PluginInitTask(QmiCorePluginManager mng) {
        this.manager = mng;
    }

    @Override
    public void run() {
        this.manager.init(this.manager.plugin);
    }
}
