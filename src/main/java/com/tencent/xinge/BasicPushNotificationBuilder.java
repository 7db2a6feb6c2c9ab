/*
 * Builds the base notification unchanged and saves itself under the type "basic".
 */
package com.tencent.xinge;

/**
 * 系统默认样式的通知
 */
public class BasicPushNotificationBuilder extends PushNotificationBuilder {

	@Override
	public String getType() {
		return "basic";
	}
}
