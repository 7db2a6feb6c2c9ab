package oicq.wlogin_sdk.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ticket-login SDK (sign-in service, not rebuilt): it holds what the ticket
 * server last answered, as the run that plays the server sets it, and the accounts cleared.
 */
public class WtloginHelper {
    /** The verification picture the server sent for each account. */
    public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    public ErrMsg lastErrMsg = new ErrMsg("");
    /** "account:appId" for each ClearUserLoginData call. */
    public final List<String> cleared = new ArrayList<String>();

    public WtloginHelper(Context context) {
    }

    public void SetListener(WtloginListener listener) {
    }

    public void SetTkTimeOut(long timeout) {
    }

    public byte[] GetPictureData(String userAccount) {
        return pictures.get(userAccount);
    }

    public ErrMsg GetLastErrMsg() {
        return lastErrMsg;
    }

    public void ClearUserLoginData(String userAccount, long appId) {
        cleared.add(userAccount + ":" + appId);
    }
}
