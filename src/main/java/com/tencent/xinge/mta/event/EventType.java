/*
 * Gives each statistics event kind the number written under "et".
 */
package com.tencent.xinge.mta.event;

/**
 * 统计事件类型
 */
public enum EventType {
	CUSTOM(1000);

	private final int value;

	EventType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
