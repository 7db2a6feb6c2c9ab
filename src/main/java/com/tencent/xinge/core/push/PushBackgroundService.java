/*
 * Hosts the push service logic, using a named local socket as a lock so that only one process runs
 * it, and one HandlerThread to run all its work in order. initSingleton creates the instance. Its
 * init takes the socket, starts the thread and posts creation of the PushConnectionManager onto
 * it. handleInternalMsg and handleExternalMsg post events to that same thread, so each runs after
 * the connection exists and one at a time. Internal events become outgoing messages or connection
 * commands. Server messages go to the connection, and received pushes are filtered by msgid and
 * acknowledged.
 */
package com.tencent.xinge.core.push;

import android.content.Context;
import android.net.LocalServerSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.PushHelper;
import com.tencent.xinge.core.msg.external.AppRegistrationMsg;
import com.tencent.xinge.core.msg.external.DelAliasNameMsg;
import com.tencent.xinge.core.msg.external.DelTagMsg;
import com.tencent.xinge.core.msg.external.DeviceLoginResult;
import com.tencent.xinge.core.msg.external.DeviceRegistrationResult;
import com.tencent.xinge.core.msg.external.ExternalMsg;
import com.tencent.xinge.core.msg.external.PushACK;
import com.tencent.xinge.core.msg.external.ReceiveMessageResult;
import com.tencent.xinge.core.msg.external.SetAliasNameMsg;
import com.tencent.xinge.core.msg.external.SetTagMsg;
import com.tencent.xinge.core.msg.internal.DelAliasNameEvent;
import com.tencent.xinge.core.msg.internal.DelTagEvent;
import com.tencent.xinge.core.msg.internal.InternalEvent;
import com.tencent.xinge.core.msg.internal.RegisterAppEvent;
import com.tencent.xinge.core.msg.internal.SetAliasNameEvent;
import com.tencent.xinge.core.msg.internal.SetTagEvent;
import com.tencent.xinge.core.transport.PushConnectionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PushBackgroundService {
	
	private PushConnectionManager pushConn = null;
	private Handler handler = null;
	/**
	 * Maps each received msgid to its sequence value for as long as this instance lives. It is
	 * read and written only on the handler thread.
	 */
	private HashMap<String, String> idcache = new HashMap<String, String>();
	/**
	 * Last registration event per package name; registerApp compares against it to drop repeats.
	 */
	private ConcurrentHashMap<String, RegisterAppEvent> apps = new ConcurrentHashMap<String, RegisterAppEvent>();
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> packageTagsMap=new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
		private Context applicationContex;
	/**
	 * Binding a LocalServerSocket to this name succeeds in only one process at a time, which is
	 * what makes the socket work as a lock.
	 */
	private static final String localServiceName = "com.tencent.xinge.xpush.local.service";

	private LocalServerSocket localService; 
	private PushBackgroundService() {
	}

	/**
	 * Returns false, with nothing started, when another process holds the socket. On success the
	 * socket stays open for the life of the service. pushConn stays null until the posted task
	 * runs, and tasks posted later run after it because the queue is first in, first out.
	 */
	private boolean init(Context con) {
		if (isSingletonServiceStarted()) {
			return false;
		}
		applicationContex = con.getApplicationContext();
		HandlerThread thread = new HandlerThread("PushBackgroundService");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(new PushServiceTask() {
			@Override
			public void onRun() {
				pushConn = new PushConnectionManager(applicationContex);
			}
		});
		return true;
	}
	
	/**
	 * Closes the connection first, then releases the socket so another process can host the
	 * service, then stops the looper and clears the singleton.
	 */
	private void destroy(){
		pushConn.doClose();
		closeLocalServer();
		handler.getLooper().quit();
		singleton=null;
	}
	
	/** Binding the local socket name fails when another process already hosts the service. **/
	private boolean isSingletonServiceStarted() {
		// Once this instance holds the socket, later calls return false without binding again.
		try {
			if (localService == null) {
				localService = new LocalServerSocket(localServiceName);
			}
			return false;
		}
		catch (Exception e) {
			Logger.d(e);
			return true;
		}
	}

	private void closeLocalServer() {
		if (localService != null) {
			try {
				localService.close();
			}
			catch (IOException e) {
			}
			localService = null;
		}
	}

	private static PushBackgroundService singleton = null;

	/**
	 * Null until initSingleton succeeds and again after destroySingleton.
	 */
	public static PushBackgroundService getInstance() {
		return singleton;
	}

	public static boolean isBackgroundServiceSelfHosted() {
		return getInstance() != null;
	}

	/**
	 * A false result leaves singleton null, so a later call will try again.
	 */
	public synchronized static boolean initSingleton(Context con) {
		if (singleton == null) {
			PushBackgroundService service = new PushBackgroundService();
			if (service.init(con)) {
				singleton = service;
				return true;
			}
			return false;
		}
		else {
			return true;
		}
	}

	public void start() {
	}

	public static void stopSingleton() {
	}

	public static void destroySingleton() {
		if (singleton != null) {
			singleton.destroy();
		}
	}

	/**
	 * Catching every Throwable means one failing event is logged without ending the HandlerThread,
	 * which the following events still need.
	 */
	abstract class PushServiceTask implements Runnable {
		@Override
		public void run() {
			try {
				onRun();
			}
			catch (Throwable e) {
				Logger.e(e);
			}
		}

		public abstract void onRun();
	}
	private void setTags(SetTagEvent msg){
		if(Logger.isDebugEnable())
			Logger.d("setTags");
		SetTagMsg m=new SetTagMsg(msg.getPackageName(), msg.getTagMap(),msg.getAppKey());
		pushConn.writeMsg(m);
	}
	private void delTags(DelTagEvent msg){
		if(Logger.isDebugEnable())
			Logger.d("delTags");
		DelTagMsg m=new DelTagMsg();
		m.setPackageName(msg.getPackageName());
		m.setTagMap(msg.getTagMap());
		m.setAppKey(msg.getAppKey());
		pushConn.writeMsg(m);
	}
	
	private void setAliasName(SetAliasNameEvent msg){
		if(Logger.isDebugEnable())
			Logger.d("setAliasName");
		SetAliasNameMsg m=new SetAliasNameMsg(msg.getPackageName(), msg.getTagMap(),msg.getAppKey());
		pushConn.writeMsg(m);
	}
	private void delAliasName(DelAliasNameEvent msg){
		if(Logger.isDebugEnable())
			Logger.d("delAliasName");
		DelAliasNameMsg m=new DelAliasNameMsg();
		m.setPackageName(msg.getPackageName());
		m.setTagMap(msg.getTagMap());
		m.setAppKey(msg.getAppKey());
		pushConn.writeMsg(m);
	}

	/**
	 * If the package's stored event equals this one, nothing is sent. If the stored event differs,
	 * it is replaced. The service location is then sent for the package and an AppRegistrationMsg
	 * is written to the server.
	 */
	private synchronized void registerApp(RegisterAppEvent msg) {
		if (Logger.isDebugEnable())
			Logger.d("Register app:" + msg.packageName + " with appkey:" + msg.appkey + " at process:" + android.os.Process.myPid());
		if (apps.containsKey(msg.packageName)) {
			if (apps.get(msg.packageName).equals(msg)) {
				if (Logger.isDebugEnable())
					Logger.d("Register app:" + msg.packageName + " duplicated");
				return;
			}
			else {
				apps.put(msg.packageName, msg);
			}
		}
		PushHelper.sendBackgroundServiceLocation(applicationContex, msg.packageName);
		AppRegistrationMsg rm = new AppRegistrationMsg(msg.appkey, msg.packageName, msg.appver,msg.channel);
		pushConn.writeMsg(rm);
	}

	private void onInternalMsg(InternalEvent msg) {
		if (Logger.isDebugEnable()) {
			Logger.d("onInternalMsg type:" + msg.getType() + ", data" + msg.encode());
		}
		// Each event type maps to one action; unknown types are only logged.
		switch (msg.getType()) {
			case InternalEvent.REGISTER_APP_TYPE: {
				registerApp((RegisterAppEvent) msg);
				break;
			}
			case InternalEvent.SET_TAG_TYPE:{
				setTags((SetTagEvent) msg);
				break;
			}
			case InternalEvent.DEL_TAG_TYPE:{
				delTags((DelTagEvent) msg);
				break;
			}
			case InternalEvent.SET_ALIAS_NAME_TYPE:{
				setAliasName((SetAliasNameEvent) msg);
				break;
			}
			case InternalEvent.DEL_ALIAS_NAME_TYPE:{
				delAliasName((DelAliasNameEvent) msg);
				break;
			}
			case InternalEvent.STOP_SERVICE_TYPE: {
				PushHelper.stopService(applicationContex);
				break;
			}
			case InternalEvent.HEART_BEAT_TYPE: {
				pushConn.heartbeat();
				break;
			}
			case InternalEvent.RECONNECT_PUSH_SERVER_TYPE: {
				pushConn.reinit(applicationContex);
				break;
			}
			default: {
				Logger.error("Invalid type:" + msg.getType());
			}
		}
	}

	private void onExternalMsg(ExternalMsg msg) {
		if (Logger.isDebugEnable()) {
			Logger.i("onExternalMsg type:" + msg.getType() + ", data:" + msg.encode());
		}
		switch (msg.getType()) {
			case ExternalMsg.HEARTBEAT_TYPE: {
				pushConn.onHeartbeat();
				break;
			}
			case ExternalMsg.DEVICE_LOGIN_RESULT_TYPE: {
				DeviceLoginResult mm = (DeviceLoginResult) msg;
				pushConn.onDeviceLogin(mm);
				break;
			}
			case ExternalMsg.DEVICE_REGISTER_RESULT_TYPE: {
				DeviceRegistrationResult mm = (DeviceRegistrationResult) msg;
				pushConn.onDeviceRegisted(mm);
				break;
			}
			case ExternalMsg.RECEIVE_MESSAGE_RESULT_TYPE: {
				ReceiveMessageResult cmsg = (ReceiveMessageResult) msg;
				PushACK ack = new PushACK();
				ack.msgid = cmsg.msgid;
				ack.seq = cmsg.seq;
				// A push with msgid null or "0" is logged and dropped without an acknowledgement.
				if (ack.msgid == null || ack.msgid.equals("0")) {
					Logger.w("Error msgid:" + cmsg.msgid);
					break;
				}
				// A repeated msgid is acknowledged with STATUS_DUPLICATE and not delivered again.
				// For example, msgid "42" arriving twice is delivered once with status 0, and the
				// second copy gets only the duplicate acknowledgement.
				if (idcache.containsKey(cmsg.msgid)) {
					Logger.w("Duplicater push msg for msgid:"+cmsg.msgid);
					ack.st = ExternalMsg.STATUS_DUPLICATE;
					pushConn.writeMsg(ack);
				}
				else {
					// The msgid is recorded before delivery, and the acknowledgement is written
					// only after receivedMessage returns.
					idcache.put(cmsg.msgid, cmsg.seq);
					ack.st = 0;
					pushConn.receivedMessage(cmsg);
					pushConn.writeMsg(ack);
				}
				break;
			}
			default: {
				if (Logger.isDebugEnable())
					Logger.e("Invalid type:" + msg.getType());
			}
		}
	}

	/**
	 * handler is set in init, so this should be called only on an instance from initSingleton. The
	 * event is handled later on the service thread, not in the caller.
	 */
	public void handleInternalMsg(final InternalEvent msg) {
		handler.post(new PushServiceTask() {
			@Override
			public void onRun() {
				onInternalMsg(msg);
			}
		});
	}

	public void handleExternalMsg(final ExternalMsg msg) {
		if (Logger.isDebugEnable())
			Logger.d("Handle external msg:" + msg.getClass().getName());
		handler.post(new PushServiceTask() {
			@Override
			public void onRun() {
				onExternalMsg(msg);
			}
		});
	}
}
