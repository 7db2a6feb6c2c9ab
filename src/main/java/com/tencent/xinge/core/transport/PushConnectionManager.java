/*
 * Runs the push link as a state machine. reinit opens a TCP connection unless the network is WAP.
 * onConnected puts a registration message (when no token exists) or a login message at the front
 * of pendingMsgs, and onWrite drains that queue. Success results move the state to
 * DEVICE_CONNECTED, which schedules a repeating heartbeat alarm, and heartbeat() either sends a
 * HeartbeatMsg or resets the link when replies have stopped. pendingMsgs is shared between
 * writeMsg and the connection callbacks and is guarded by synchronizing on it.
 */
package com.tencent.xinge.core.transport;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.xinge.XPushService;
import com.tencent.xinge.common.IntentHelper;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.PushHelper;
import com.tencent.xinge.common.net.MobileConnectHelper;
import com.tencent.xinge.core.msg.external.DeviceLoginMsg;
import com.tencent.xinge.core.msg.external.DeviceLoginResult;
import com.tencent.xinge.core.msg.external.DeviceRegistrationMsg;
import com.tencent.xinge.core.msg.external.DeviceRegistrationResult;
import com.tencent.xinge.core.msg.external.ExternalMsg;
import com.tencent.xinge.core.msg.external.HeartbeatMsg;
import com.tencent.xinge.core.msg.external.ReceiveMessageResult;
import com.tencent.xinge.core.msg.internal.HeartbeatEvent;
import com.tencent.xinge.core.push.DeviceToken;
import com.tencent.xinge.core.transport.tcp.TCPPushConnection;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PushConnectionManager implements PushConnectionIOCallback {

    /**
     * 初始化状态
     */
    private static final int STATE_INIT = 0;

    /**
     * 连接中
     */
    private static final int STATE_CONNECTING = 1;

    /**
     * 连接成功
     */
    private static final int STATE_CONNECTED = 2;

    /**
     * 注册设备
     */
    private static final int STATE_DEVICE_REGISTING = 3;

    /**
     * 设备登录
     */
    private static final int STATE_DEVICE_LOGINGING = 4;

    /**
     * 设备连接
     */
    private static final int STATE_DEVICE_CONNECTED = 5;

    /**
     * Cap on queued messages; writeMsg drops new ones once it is reached.
     */
    private static final int MAX_CACHED_SENDING_MSG_NUM = 1024;

    /**
     * Most messages encoded per onWrite call; the rest wait for the next call.
     */
    private static final int MAX_SENT_MSG_NUM = 30;
    private PushConnection connection;
    private MobileConnectHelper connHelper;
    private DeviceToken token;
    private Context applicationCtx;
    private int state;
    /**
     * Set at construction so the first timeout check measures from creation.
     */
    private long lastRecvHeartBeatTimestamp = System.currentTimeMillis();

    protected LinkedList<ExternalMsg> pendingMsgs = new LinkedList<ExternalMsg>();

    public PushConnectionManager(Context ctx) {
        state = STATE_INIT;
        applicationCtx = ctx;
        // Loaded before reinit so that the token exists when onConnected builds the registration
        // or login message.
        loadDeviceToken();
        reinit(ctx);
    }

    public Context getContext() {
        return applicationCtx;
    }

    public MobileConnectHelper getMobileConnectManager() {
        return connHelper;
    }

    private DeviceToken loadDeviceToken() {
        // Only the first call loads the token and sends it to the app.
        if (token != null) {
            return token;
        }
        this.token = DeviceToken.load(applicationCtx);
        PushHelper.sendDeviceTokenToApp(applicationCtx, token);
        return token;
    }

    private void switchState(int newState) {
        if (Logger.isDebugEnable()) {
            Logger.d("switchState from " + state + " to " + newState);
        }
        // The heartbeat alarm is restarted only on entering DEVICE_CONNECTED, so registration
        // followed by a successful login restarts it once.
        if (state != STATE_DEVICE_CONNECTED
                && newState == STATE_DEVICE_CONNECTED) {
            restartHeartbeat();
        }
        state = newState;
    }

    private void cancelHeartbeat() {
        if (Logger.isDebugEnable()) {
            Logger.w("cancelHeartbeat");
        }
        // Built the same way as in restartHeartbeat, with package and class, so the cancellation
        // refers to the same scheduled intent.
        Intent hb = new HeartbeatEvent().toIntent();
        hb.setPackage(applicationCtx.getPackageName());
        hb.setClass(applicationCtx, XPushService.class);
        IntentHelper.cancelRepeatingIntent(applicationCtx, hb);
    }

    private void restartHeartbeat() {
        long intervalMillis = connHelper.getHeartbeatInterval();
        if (Logger.isDebugEnable()) {
            Logger.w("restartHeartbeat intervalMillis:" + intervalMillis);
        }
        Intent hb = new HeartbeatEvent().toIntent();
        hb.setPackage(applicationCtx.getPackageName());
        hb.setClass(applicationCtx, XPushService.class);
        // Cancelling first leaves a single repeating alarm even when this runs more than once.
        IntentHelper.cancelRepeatingIntent(applicationCtx, hb);
        IntentHelper.scheduleRepeatingIntent(applicationCtx, hb, AlarmManager.RTC_WAKEUP, 0,
                intervalMillis);
    }

    public void doClose() {
        if (connection != null) {
            connection.close();
            // Nulling the field makes writeMsg drop messages until reinit; unlike resetConnection,
            // the heartbeat alarm stays.
            connection = null;
        }
    }

    public void reinit(Context ctx) {
        if (Logger.isDebugEnable()) {
            Logger.d("reinit()...");
        }
        try {
            // Set directly rather than through switchState, so no heartbeat restart happens here.
            state = STATE_INIT;
            applicationCtx = ctx.getApplicationContext();
            connHelper = new MobileConnectHelper(ctx);
            if (!MobileConnectHelper.isNetworkAvailable(ctx)) {
                if (connection != null) {
                    connection.close();
                }
                if (Logger.isDebugEnable()) {
                    Logger.e("No available net.");
                }
                return;
            }

            // On WAP no new connection is created, so the field keeps whatever connection it
            // already held.
            if (!connHelper.isWapNetwork()) {
                connection = TCPPushConnection.getInstance(this);
            } else {
                if (Logger.isDebugEnable()) {
                    Logger.d("isWapNetwork");
                }
            }
            if (connection != null) {
                // The connection is closed before connect, so it always starts from a closed
                // state.
                connection.close();
                connection.connect();
                switchState(STATE_CONNECTING);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private boolean isConnAvailable() {
        return connection != null && connection.isConnected();
    }

    /**
     * reset connection
     *
     */
    public void resetConnection() {
        if (Logger.isDebugEnable()) {
            Logger.i("resetConnection");
        }
        if (connection != null) {
            connection.close();
            connection = null;
            cancelHeartbeat();
        }
        reinit(applicationCtx);
    }

    public void heartbeat() {
        if (Logger.isDebugEnable()) {
            Logger.w("Heartbeat trigger.");
        }
        // 检查心跳是否超时
        long now = System.currentTimeMillis();
        long hbts = getMobileConnectManager().getHeartbeatInterval();
        // With a 60000 ms interval, the link is reset once 180000 ms pass without onHeartbeat; the
        // timestamp is then set to now, so the next check does not reset again immediately.
        if (now - lastRecvHeartBeatTimestamp >= 3L
                * hbts) {

            if (Logger.isDebugEnable()) {
                Logger.e("Heartbeat timeout since last recv heatbeat at:"
                        + new Date(lastRecvHeartBeatTimestamp).toString()
                        + ", timestamp:" + lastRecvHeartBeatTimestamp);
            }
            lastRecvHeartBeatTimestamp = now;
            resetConnection();

        } else {
            HeartbeatMsg heartbeatMsg = new HeartbeatMsg();
            writeMsg(heartbeatMsg);
        }
    }

    public void onHeartbeat() {
        // Refreshing this timestamp is what keeps heartbeat() from resetting the connection.
        lastRecvHeartBeatTimestamp = System.currentTimeMillis();

    }

    /**
     *
     * @param result
     */
    public void onDeviceRegisted(DeviceRegistrationResult result) {
        if (Logger.isDebugEnable()) {
            Logger.i("onDeviceRegisted");
        }
        // Status 0 means success: the token is stored, broadcast and persisted before the login is
        // queued; any other status leaves the state unchanged.
        if (result.st == 0) {
            Logger.d("get DeviceToken");
            token.setToken(result.dt);
            PushHelper.broadcastDeviceToken(applicationCtx, token);
            PushHelper.sendDeviceTokenToApp(applicationCtx, token);
            DeviceToken.saveToExternalStorage(applicationCtx, token);
            DeviceToken.saveToPrefernce(applicationCtx, token);
            DeviceLoginMsg login = new DeviceLoginMsg();
            login.setDeviceToken(token.getToken());
            login.setNetworkType(connHelper.getNetType());
            // addFirst so the login is sent before queued messages, and writing is enabled so it
            // goes out now.
            synchronized (pendingMsgs) {
                pendingMsgs.addFirst(login);
            }
            if (isConnAvailable()) {
                connection.enableWriting(true);
            }
            switchState(STATE_DEVICE_CONNECTED);
        } else {
            Logger.e("onDeviceRegisted error return:" + result.st);
        }
    }

    /**
     *
     * @param result
     */
    public void receivedMessage(ReceiveMessageResult result) {
        try {
            // A missing or non-integer "mtype", or malformed JSON, throws JSONException, which is
            // logged, and the message is not forwarded.
            JSONObject jsonObject = new JSONObject(result.msg);
            int mtype = jsonObject.getInt("mtype");
            PushHelper.sendMessageToSdk(applicationCtx, result, mtype);
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    /**
     *
     * @param result
     */
    public void onDeviceLogin(DeviceLoginResult result) {
        // A nonzero status leaves the state at DEVICE_LOGINGING.
        if (result.st == 0) {
            switchState(STATE_DEVICE_CONNECTED);
        } else {
            if (Logger.isDebugEnable()) {
                Logger.e("onDeviceLogin error return:" + result.st);
            }
        }

    }

    /**
     *
     *
     * @param msg
     */
    public void writeMsg(ExternalMsg msg) {

        if (Logger.isDebugEnable()) {
            Logger.i("PushConnectMangger writeMsg");
        }

        if (connection == null) {
            Logger.e("not connection");
        } else if (connHelper.isWapNetwork()) {
            if (Logger.isDebugEnable()) {
                Logger.d("wap write:" + msg.encode());
            }
            // On WAP the message bypasses the queue and its cap and is written at once.
            connection.write(new ByteBuffer[] { msg.encode() });

        } else {
            synchronized (pendingMsgs) {
                // 限制内存中未发送消息的数量
                if (pendingMsgs.size() >= MAX_CACHED_SENDING_MSG_NUM) {
                    if (Logger.isDebugEnable()) {
                        Logger.e("Discard msg since too many cached unsent msgs in memory.");
                    }
                } else {
                    // 长连接不可用时，只缓存类型为1000的消息
                    if (!(msg.getType() != ExternalMsg.HEARTBEAT_TYPE && !isConnAvailable())) {
                        pendingMsgs.add(msg);
                        if (isConnAvailable()) {
                            // Enabling writing lets the connection call onWrite, which drains the
                            // queue.
                            connection.enableWriting(true);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onConnected(PushConnection conn) {
        if (Logger.isDebugEnable()) {
            Logger.d("onConnected()..., state:" + state);
        }
        // CONNECTED is only passed through; the state moves straight on to registering or logging
        // in.
        switchState(STATE_CONNECTED);
        synchronized (pendingMsgs) {
            // 若当前注册Token 为null，则需要做注册
            if (token.getToken() == null) {
                switchState(STATE_DEVICE_REGISTING);
                DeviceRegistrationMsg registra = new DeviceRegistrationMsg(
                        token.getAndroidId(), token.getImei(), token.getMac());
                // Placed at the head of the queue so the handshake precedes messages queued while
                // disconnected.
                pendingMsgs.addFirst(registra);

            } else {
                switchState(STATE_DEVICE_LOGINGING);
                DeviceLoginMsg login = new DeviceLoginMsg();
                login.setDeviceToken(token.getToken());
                login.setNetworkType(connHelper.getNetType());
                pendingMsgs.addFirst(login);

            }

        }
        conn.enableWriting(true);

    }

    @Override
    public void onWrite(PushConnection conn) {
        if (Logger.isDebugEnable()) {
            Logger.i("PushConnectionManager onWrite");
        }

        // Drains in FIFO order, at most 30 per call; e.g. with 45 queued, 30 go now and 15 go on a
        // later call.
        synchronized (pendingMsgs) {
            if (!pendingMsgs.isEmpty()) {
                int count = 0;

                ArrayList<ByteBuffer> bufs = new ArrayList<ByteBuffer>();
                while (!pendingMsgs.isEmpty()) {
                    ExternalMsg msg = pendingMsgs.remove(0);
                    bufs.add(msg.encode());
                    if (Logger.isDebugEnable()) {
                        Logger.d("get write msg type:" + msg.getType());
                    }
                    count++;
                    if (count >= MAX_SENT_MSG_NUM) {
                        break;
                    }
                }

                ByteBuffer[] array = new ByteBuffer[bufs.size()];
                bufs.toArray(array);
                conn.write(array);
            } else {
                // An empty queue turns writing off; writeMsg, onConnected and onDeviceRegisted
                // turn it back on.
                conn.enableWriting(false);
            }
        }

    }

    @Override
    public void onDisconnected(PushConnection conn) {
        if (Logger.isDebugEnable()) {
            Logger.i("onDisconnected");
        }
        // Only the heartbeat alarm is cancelled here; the state and the connection field are left
        // as they are.
        cancelHeartbeat();
    }
}
