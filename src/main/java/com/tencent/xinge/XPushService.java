/*
 * Runs the background push work as a started service that cannot be bound. onCreate initializes
 * the PushBackgroundService singleton. Each start command restores the logging flag, stops itself
 * when the background service is not self-hosted, and otherwise starts the background service and
 * passes the intent to the Dispatcher. onDestroy destroys the singleton and kills the process.
 */
package com.tencent.xinge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.PushPreferences;
import com.tencent.xinge.core.dispatcher.Dispatcher;
import com.tencent.xinge.core.push.PushBackgroundService;

/**
 * local push service
 *
 */
public class XPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // make sure Log is properly initialized
        boolean debugEnable = PushPreferences.getBoolean(this, "debug", false);
        // The logging state comes from the stored "debug" preference rather than from whatever is
        // set in memory.
        Logger.setDebugEnable(debugEnable);
        if (Logger.isDebugEnable()) {
            Logger.d("XPushService onStartCommand with flags:" + flags + " , statId:" + startId + ", hosted:"
                    + PushBackgroundService.isBackgroundServiceSelfHosted() + " ," + "intent:" + intent);
        }

        // With START_STICKY the system may restart the service after a kill and pass a null
        // intent, which the null check below guards against.
        int ret = Service.START_STICKY;
        do {
            // When the background service is not self-hosted, this instance stops itself.
            // START_NOT_STICKY keeps the system from restarting it.
            if (!PushBackgroundService.isBackgroundServiceSelfHosted()) {
                if (Logger.isDebugEnable()) {
                    Logger.w("PushBackgroundService is running, call stopSelf");
                }
                stopSelf();
                ret = Service.START_NOT_STICKY;
                break;
            }

            // start
            PushBackgroundService.getInstance().start();

            // dispatch intent
            if (intent != null) {
                // Every start intent, such as those sent by PushHelper, is passed to the same
                // Dispatcher that the receiver uses.
                Dispatcher.dispatchInternalEvent(getApplicationContext(), intent);
            }

        } while (false);

        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.isDebugEnable()) {
            Logger.d("XPushService onCreate");
        }

        // A failed init is only logged; onStartCommand still runs afterwards.
        if (!PushBackgroundService.initSingleton(this.getApplicationContext())) {
            if (Logger.isDebugEnable()) {
                Logger.d("PushBackgroundService.initSingleton init false");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Logger.isDebugEnable()) {
            Logger.w("XPushService destroy");
        }
        PushBackgroundService.destroySingleton();

        // Ends the whole current process right after the singleton is torn down, not just this
        // service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
