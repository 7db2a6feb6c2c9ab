package com.tencent.msdk.api;

/** Stand-in for the msdk sign-in platform (outside SDK): a login result, flag 0 for success. */
public class LoginRet {
    public int flag = -1;
    public String open_id = "";
    public String access_token = "";
    public String pf = "";
}
