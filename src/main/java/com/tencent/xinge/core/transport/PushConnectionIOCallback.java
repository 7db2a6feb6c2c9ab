package com.tencent.xinge.core.transport;

/**
 * Events a PushConnection reports to its owner: connect, write readiness and disconnect.
 */
public interface PushConnectionIOCallback {
    void onConnected(PushConnection conn);

    void onWrite(PushConnection conn);

    void onDisconnected(PushConnection conn);
}
