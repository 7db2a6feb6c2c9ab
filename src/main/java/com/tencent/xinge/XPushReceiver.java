/*
 * Receives system and internal broadcasts for the push service. Intents are dropped when there is
 * no connectivity, no extras, or network info showing a disconnected network. Otherwise the action
 * decides the next step: boot starts the push service, a connectivity change restarts it with
 * network awareness, and the internal action is handed to the Dispatcher.
 */
package com.tencent.xinge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.PushHelper;
import com.tencent.xinge.core.dispatcher.Dispatcher;

/**
 *信鸽push服务的入口
 *
 */
public class XPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        do {
            if (intent == null || context == null) {
                break;
            }

            String action = intent.getAction();
            if (action == null) {
                break;
            }

            // The no-connectivity flag stops every action, not only connectivity changes.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Logger.w("netWork has lost");
                break;
            } else {
                Bundle bundle = intent.getExtras();
                // Any intent without extras stops here, whatever its action.
                if (bundle == null) {
                    Logger.w("bundle is null.");
                    break;
                }
                // When the extras hold no network info, the connected check is skipped and
                // handling goes on to the action.
                NetworkInfo tmpInfo = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (tmpInfo != null) {
                    Logger.d(tmpInfo.toString() + " {isConnected = " + tmpInfo.isConnected() + "}");
                    if (!tmpInfo.isConnected()) {
                        break;
                    }
                }
            }

            // Actions are compared ignoring case. A package-removed or unknown action does
            // nothing.
            if (action.equalsIgnoreCase(XPushConstants.ACTION_SYSTEM_BOOT)) {
                PushHelper.startPushService(context);
            } else if (action.equalsIgnoreCase(XPushConstants.ACTION_CONNECTIVITY_CHANGE)) {
                 if (Logger.isDebugEnable()) {
                 Logger.i("android.net.conn.CONNECTIVITY_CHANGE");
                 }
                PushHelper.startPushServiceWithNetworkStatusChange(context);
            } else if (action.equalsIgnoreCase(XPushConstants.ACTION_APPLICATION_UNINSTALL)) {
                // package removal is ignored
            } else if (action.equalsIgnoreCase(XPushConstants.ACTION_PUSH_SERVICER_INTERNAL)) {
                 if (Logger.isDebugEnable()) {
                 Logger.i("com.tencent.xinge.push.action.internal, intent:" +
                 intent);
                 }
                // Internal push events reach the Dispatcher through this broadcast path, the same
                // as the service's start intents.
                Dispatcher.dispatchInternalEvent(context, intent);
            }

        } while (false);

    }

}
