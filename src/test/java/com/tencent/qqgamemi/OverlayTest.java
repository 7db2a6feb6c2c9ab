/*
 * Installs version 1 of the core plugin, then issues overlay commands before anything is shown and
 * asserts none of them is answered yet. It then shows the overlay and waits for the bundled core
 * to load and receive the queued commands. It checks they arrived in the order sent, and that the
 * deferred plugin-list callback reports the bundled version. Afterwards it checks that reads
 * answer at once and that hiding changes beginDraw.
 */
package com.tencent.qqgamemi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.component.plugin.CorePlugin;
import com.tencent.component.plugin.InstallPluginListener;
import com.tencent.component.plugin.PluginInfo;
import com.tencent.component.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Its own sandbox (instrumentedPackages differs), so the overlay platform starts here from nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.qqgamemi")
public class OverlayTest {
    /**
     * Package name of the core plugin, used both to install the old version and to find the loaded
     * one.
     */
    private static final String CORE = "com.tencent.qqgamemi.plugin.core";

    @Test
    public void commandsAreHeldUntilTheUpgradedCoreIsLoadedThenSentInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PluginManager host = PluginManager.getInstance(context);
        // an older core is installed on the device, so the bundled one upgrades it
        host.installPlugin(new PluginInfo(CORE, 1), new InstallPluginListener.Stub() {
            public void onInstallSuccess() {
            }

            public void onInstallFailed(String msg) {
            }
        });
        // Receives whatever the deferred getPluginList callback delivers, through
        // pluginLists::add.
        List<Object> pluginLists = new ArrayList<Object>();

        QmiSdkApi.setQmiShowType(true);
        QmiSdkApi.onGameEnterBackground();
        assertEquals(0, QmiSdkApi.beginDraw());
        // Null means the request was queued instead of answered.
        assertNull(QmiSdkApi.getPluginList(pluginLists::add));
        assertFalse(QmiCorePluginManager.getInstance().isPlatformInitDone());
        assertNull(host.getPlugin(CORE));

        QmiSdkApi.showQMi(context, "Android");
        // Waits at most 200 × 10 ms = 2 s for the core to appear with at least five commands: the
        // four queued ones plus startQmi.
        for (int i = 0; i < 200 && (host.getPlugin(CORE) == null || ((CorePlugin) host.getPlugin(CORE)).commands.size() < 5); i++) {
            Thread.sleep(10);
        }
        CorePlugin core = (CorePlugin) host.getPlugin(CORE);
        assertTrue(QmiCorePluginManager.getInstance().isPlatformInitDone());
        List<String> held = new ArrayList<String>(core.commands);
        // startQmi is removed wherever it sits, so only the order of the four queued commands is
        // compared.
        assertTrue(held.remove("qmi.startQmi"));
        assertEquals(List.of("qmi.setQmiShowType", "qmi.onGameEnterBackground", "qmi.beginDraw", "qmi.getPluginList"), held);
        assertTrue(core.shown);
        assertTrue(core.hall);
        // The callback's first delivery is a list whose first entry describes the core plugin.
        SimplePluginInfo info = (SimplePluginInfo) ((List<?>) pluginLists.get(0)).get(0);
        assertEquals(CORE, info.pluginId);
        // The bundled version has replaced the installed version 1.
        assertEquals(PluginManager.BUILTIN_VERSION, info.version);

        // ready now: commands go straight through and reads answer at once
        assertEquals(PluginManager.BUILTIN_VERSION, QmiSdkApi.getPluginVersionCode(CORE.toUpperCase()));
        // An unknown id answers 0; the line above shows that the lookup ignores case.
        assertEquals(0, QmiSdkApi.getPluginVersionCode("unknown.plugin"));
        // beginDraw reports 1 while the overlay is shown and 0 after hideQMi.
        assertEquals(1, QmiSdkApi.beginDraw());
        QmiSdkApi.hideQMi(context);
        assertFalse(core.shown);
        assertEquals(0, QmiSdkApi.beginDraw());
    }
}
