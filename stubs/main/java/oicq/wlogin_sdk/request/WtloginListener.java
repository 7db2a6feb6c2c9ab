package oicq.wlogin_sdk.request;

/** Stand-in for the ticket-login SDK (outside SDK): the answers of the ticket server. */
public interface WtloginListener {
    void OnCheckPictureAndGetSt(String userInputAccount, byte[] picData, WUserSigInfo userSigInfo, int error);

    void OnGetStWithPasswd(String userInputAccount, long appID, int userAppID, long dwMainSigMap, String psw,
                           WUserSigInfo userSigInfo, int error);

    void OnGetStWithoutPasswd(String userInputAccount, long appID, long dwSrcAppId, int userAppID,
                              long dwMainSigMap, WUserSigInfo userSigInfo, int error);

    void OnRefreshPictureData(String userInputAccount, byte[] picData, int error);
}
