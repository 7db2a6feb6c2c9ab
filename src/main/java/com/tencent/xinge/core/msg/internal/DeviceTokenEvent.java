package com.tencent.xinge.core.msg.internal;

/**
 * Device Token messages
 * 
 */
public class DeviceTokenEvent {
    
}
