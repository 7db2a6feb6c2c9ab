/*
 * Receives the outcome of one HTTP dispatch from HttpPushConnection.
 */
package com.tencent.xinge.core.transport.http;

public interface StatDispatchCallback {
	void onDispatchSuccess();
	void onDispatchFailure();
}
