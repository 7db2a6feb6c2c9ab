/*
 * Shows the overlay under Robolectric and polls every 10 ms until the core plugin manager reports
 * the platform ready. It then prints the version, the beginDraw value and each listed plugin, and
 * finally hides and stops the overlay. The wait matters because, before init is done, reads are
 * queued rather than answered.
 */
package com.tencent.qqgamemi;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A short use of the overlay library: mvn -B test -Dtest=OverlayExample */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QmiSdkApi.showQMi(context, "Android");
        // There is no timeout here, so the test hangs if init never finishes.
        while (!QmiCorePluginManager.getInstance().isPlatformInitDone()) {
            Thread.sleep(10);
        }
        System.out.println("overlay " + QmiSdkApi.getVersionName() + " shown, beginDraw = " + QmiSdkApi.beginDraw());
        // Once the platform is ready the list comes straight back, so a null callback is enough
        // here.
        ArrayList plugins = QmiSdkApi.getPluginList(null);
        for (Object plugin : plugins) {
            SimplePluginInfo info = (SimplePluginInfo) plugin;
            System.out.println("plugin " + info.pluginId + " version " + info.version);
        }
        QmiSdkApi.hideQMi(context);
        // beginDraw is read again to show the effect of hiding; OverlayTest expects 0 here.
        System.out.println("hidden, beginDraw = " + QmiSdkApi.beginDraw());
        QmiSdkApi.stopQMi(context);
        System.out.println("stopped");
    }
}
