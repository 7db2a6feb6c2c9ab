/*
 * Wraps internal push events as intents and sends them. Every method does nothing when
 * CommonHelper.isNullContext reports the context as null. Service start and stop calls target
 * XPushService by class. The rest broadcast with no target package, to one named package, or to
 * the app's own package. broadcastDeviceToken sends one copy to each app returned by
 * SystemHelper.getAppsWithXPush.
 */
package com.tencent.xinge.common;

import android.content.Context;
import android.content.Intent;

import com.tencent.xinge.XPushService;
import com.tencent.xinge.core.msg.external.ReceiveMessageResult;
import com.tencent.xinge.core.msg.internal.MessageEvent;
import com.tencent.xinge.core.msg.internal.PackageRemovedEvent;
import com.tencent.xinge.core.msg.internal.ReconnectPushServerEvent;
import com.tencent.xinge.core.msg.internal.RegisterAppEvent;
import com.tencent.xinge.core.msg.internal.SaveDeviceTokenEvent;
import com.tencent.xinge.core.msg.internal.ServiceLocationEvent;
import com.tencent.xinge.core.msg.internal.StartPushServiceEvent;
import com.tencent.xinge.core.msg.internal.StopPushServiceEvent;
import com.tencent.xinge.core.push.DeviceToken;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
	/**
	 * 用于启动后台消息推送Service
	 * @param ctx Context
	 */
	public static void startPushService(Context ctx) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.startPushService()...")) {
			StartPushServiceEvent msg = new StartPushServiceEvent();
			Intent intent = msg.toIntent();
			intent.setClass(ctx, XPushService.class);
			// Both start methods use startService; the event carried in the intent (start or
			// reconnect) is what differs.
			ctx.startService(intent);
		}
	}
	
	/**
	 * 用于启动后台消息推送Service,并重新连接推送服务器
	 * @param ctx Context
	 */
	public static void startPushServiceWithNetworkStatusChange(Context ctx) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.startPushServiceWithNetworkStatusChange()...")) {
			ReconnectPushServerEvent msg = new ReconnectPushServerEvent();
			Intent intent = msg.toIntent();
			intent.setClass(ctx, XPushService.class);
			ctx.startService(intent);
		}
	}
	
	public static void stopService(Context ctx) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.stopPushService()...")) {
			StopPushServiceEvent msg = new StopPushServiceEvent();
			Intent intent = msg.toIntent();
			intent.setClass(ctx, XPushService.class);
			// Stops XPushService by its class, whereas stopPushService broadcasts the same event
			// without naming a class.
			ctx.stopService(intent);
		}
	}

	/**
	 * 注册push服务
	 * @param ctx Context
	 */
	public static void registerApplication(Context ctx) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.registerApplication()...")) {
			RegisterAppEvent msg = new RegisterAppEvent(ctx);
			Intent intent = msg.toIntent();
			// No package is set here, so the broadcast is not limited to one app by this code.
			ctx.sendBroadcast(intent, null);
		}
	}

	/**
	 * 广播停止手机上运行的推送服务
	 * @param ctx Context
	 */
	public static void stopPushService(Context ctx) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.stopPushService()...")) {
			StopPushServiceEvent msg = new StopPushServiceEvent();
			Intent intent = msg.toIntent();
			ctx.sendBroadcast(intent, null);
		}
	}

	/**
	 * 用来向应用广播这个移动设备后台消息推送service的位置
  	 * @param ctx Context
  	 */
	public static void broadcastBackgroundServiceLocation(Context ctx) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.broadcastBackgroundServiceLocation()...")) {
			ServiceLocationEvent msg = new ServiceLocationEvent(ctx.getPackageName());
			Intent intent = msg.toIntent();
			ctx.sendBroadcast(intent, null);
		}
	}
	
	/**
	 * 用来向指定应用发送这个移动设备后台消息推送service的位置
  	 * @param ctx Context
  	 * @param packagename String 接收的包名
  	 */
	public static void sendBackgroundServiceLocation(Context ctx, String packagename) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.sendBackgroundServiceLocation()...")) {
			ServiceLocationEvent msg = new ServiceLocationEvent(ctx.getPackageName());
			Intent intent = msg.toIntent();
			// Same event as broadcastBackgroundServiceLocation, but limited to the given package.
			intent.setPackage(packagename);
			ctx.sendBroadcast(intent, null);
		}
	}

	/**
	 * 将设备TOKEN广播给应用
  	 * @param ctx Context
  	 * @param token DeviceToken
  	 */
	public static void broadcastDeviceToken(Context ctx, DeviceToken token) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.broadcastDeviceToken()...")) {
			SaveDeviceTokenEvent msg = new SaveDeviceTokenEvent();
			// The four token fields are copied once; a fresh intent is built from the same event
			// for each app.
			msg.aid = token.getAndroidId();
			msg.dt = token.getToken();
			msg.imei = token.getImei();
			msg.mac = token.getMac();
			for (String app : SystemHelper.getAppsWithXPush(ctx)) {
				Intent intent = msg.toIntent();
				intent.setPackage(app);
				ctx.sendBroadcast(intent, null);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void sendDeviceTokenToApp(Context ctx, DeviceToken token) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.sendDeviceTokenToApp()...")) {
			// Uses a different action and extra names than broadcastDeviceToken, and goes only to
			// the app's own package.
			Intent intent = new Intent("com.tencent.xinge.push.action.GET_DEVICE_TOKEN");
			intent.putExtra("XINGE_DEVICE_TOKEN", token.getToken());
			intent.putExtra("XINGE_DEVICE_IMEI", token.getImei());
			intent.putExtra("XINGE_DEVICE_MAC", token.getMac());
			intent.putExtra("XINGE_DEVICE_ANDROID_ID", token.getAndroidId());
			intent.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(intent, null);
		}
	}
	
	/**
	 * 对收到的推送消息进行包装,发送给消息所属的应用
  	 * @param ctx Context
  	 * @param result ReceiveMessageResult
  	 */
	public static void sendMessageToSdk(Context ctx, ReceiveMessageResult result, int mtype) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.showNotification()...")) {
			MessageEvent msg = new MessageEvent();
			msg.msg = result.msg;
			msg.ky = result.ky;
			msg.mtype = mtype;
			try {
	 			// The target package is the "apn" field of the message JSON. If the text is not
	 			// JSON or lacks "apn", the error is logged and nothing is sent.
	 			JSONObject json = new JSONObject(msg.msg);
			    Intent intent = msg.toIntent();
			    intent.setPackage(json.getString("apn"));
			    if (Logger.isDebugEnable()) {
					Logger.d("sendMessageToSdk intent:"+intent);
				}
				ctx.sendBroadcast(intent, null);
			} catch (JSONException e) {
				Logger.e(e);
			}

		}
	}

	/**
	 * 广播应用被删除的事件
	 * @param ctx Context
	 * @param packageName String 被删除的包名
	 */
	public static void broadcastPackageRemoved(Context ctx,
			String packageName) {
		if (!CommonHelper.isNullContext(ctx, "PushHelper.broadcastPackageRemoved()...")) {
			// Broadcast with no package set, carrying the removed package's name in the event.
			PackageRemovedEvent msg = new PackageRemovedEvent(packageName);
			Intent intent = msg.toIntent();
			ctx.sendBroadcast(intent, null);
		}
	}

}
