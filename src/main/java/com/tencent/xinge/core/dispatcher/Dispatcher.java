/*
 * Routes decoded internal events by type. Service-side types go to the running
 * PushBackgroundService and incoming messages go to MessageHelper. Device-token events are saved
 * to preferences, and service-location events are saved through PushManager. Unknown types are
 * logged only in debug. External messages go straight to the background service.
 */
package com.tencent.xinge.core.dispatcher;

import android.content.Context;
import android.content.Intent;

import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.MessageHelper;
import com.tencent.xinge.core.msg.external.ExternalMsg;
import com.tencent.xinge.core.msg.internal.InternalEvent;
import com.tencent.xinge.core.msg.internal.MessageEvent;
import com.tencent.xinge.core.msg.internal.SaveDeviceTokenEvent;
import com.tencent.xinge.core.msg.internal.ServiceLocationEvent;
import com.tencent.xinge.core.push.DeviceToken;
import com.tencent.xinge.core.push.PushBackgroundService;
import com.tencent.xinge.core.push.PushManager;

/**
 * Routes events: the push service's own to PushBackgroundService when this process hosts it, the
 * app's to their handlers.
 */
public class Dispatcher {

	public static void dispatchInternalEvent(Context ctx, Intent intent) {
		InternalEvent event = InternalEvent.fromIntent(intent);
		// A null from fromIntent drops the intent without any log.
		if (event == null) {
			return;
		}
		switch (event.getType()) {
			case InternalEvent.REGISTER_APP_TYPE:
			case InternalEvent.SET_TAG_TYPE:
			case InternalEvent.DEL_TAG_TYPE:
			case InternalEvent.SET_ALIAS_NAME_TYPE:
			case InternalEvent.DEL_ALIAS_NAME_TYPE:
			case InternalEvent.STOP_SERVICE_TYPE:
			case InternalEvent.HEART_BEAT_TYPE:
			case InternalEvent.RECONNECT_PUSH_SERVER_TYPE: {
				PushBackgroundService service = PushBackgroundService.getInstance();
				// Null when no service instance exists, and the event is then dropped, not queued.
				if (service != null) {
					service.handleInternalMsg(event);
				}
				break;
			}
			case InternalEvent.MESSAGE_TYPE: {
				MessageHelper.handleReceiveMessage(ctx, (MessageEvent) event);
				break;
			}
			case InternalEvent.SAVE_DEVICE_TOKEN_TYPE: {
				SaveDeviceTokenEvent e = (SaveDeviceTokenEvent) event;
				DeviceToken token = DeviceToken.getInstance(e.dt, e.imei, e.mac, e.aid);
				// The token is set again so the saved token is e.dt even if getInstance hands back
				// an instance that already existed.
				token.setToken(e.dt);
				DeviceToken.saveToPrefernce(ctx, token);
				break;
			}
			case InternalEvent.SERVICE_LOCATION_TYPE: {
				PushManager.savePushServiceLocation(ctx, ((ServiceLocationEvent) event).location);
				break;
			}
			default: {
				if (Logger.isDebugEnable()) {
					Logger.d("no handler for internal event type:" + event.getType());
				}
			}
		}
	}

	public static void dispatchExternalMsg(ExternalMsg msg) {
		// Unlike the internal path, there is no null check here, so callers must only use it where
		// the background service instance exists.
		PushBackgroundService.getInstance().handleExternalMsg(msg);
	}
}
