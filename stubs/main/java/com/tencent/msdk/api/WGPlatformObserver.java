package com.tencent.msdk.api;

/** Stand-in for the msdk sign-in platform (outside SDK): what the game is told of logins and shares. */
public interface WGPlatformObserver {
    void OnLoginNotify(LoginRet ret);

    void OnShareNotify(ShareRet ret);
}
