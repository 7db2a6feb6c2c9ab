package com.tencent.msdk.api;

/** Stand-in for the msdk sign-in platform (outside SDK): a share result, flag 0 for success. */
public class ShareRet {
    public int flag;
}
