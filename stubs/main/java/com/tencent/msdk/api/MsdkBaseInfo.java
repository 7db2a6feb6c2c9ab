package com.tencent.msdk.api;

/** Stand-in for the msdk sign-in platform (outside SDK): the app ids handed to WGPlatform.Initialized. */
public class MsdkBaseInfo {
    public String qqAppId;
    public String qqAppKey;
    public String wxAppId;
    public String wxAppKey;
    public String offerId;
}
