package com.tencent.midas.api;

import android.app.Activity;

import com.tencent.midas.api.request.APMidasGameRequest;

/**
 * Stand-in for the Midas billing service (not rebuilt). A pay is answered unpaid (resultCode 2)
 * unless a test's own call set a paid amount or that a login is needed.
 */
public class APMidasPayAPI {
    public static String env = null;
    public static APMidasGameRequest lastRequest = null;
    private static int paidAmount = 0;
    private static boolean needLogin = false;

    /** Only tests call this: how the next pays end. */
    public static void setOutcomeForTest(int paid, boolean loginNeeded) {
        paidAmount = paid;
        needLogin = loginNeeded;
    }

    public static void init(Activity activity) {
    }

    public static void setLogEnable(boolean enable) {
    }

    public static void setEnv(String environment) {
        env = environment;
    }

    public static void launchPay(Activity activity, APMidasGameRequest request, IAPMidasPayCallBack callBack) {
        lastRequest = request;
        if (needLogin) {
            callBack.MidasPayNeedLogin();
            return;
        }
        APMidasResponse response = new APMidasResponse();
        response.resultCode = paidAmount > 0 ? 0 : 2;
        response.realSaveNum = paidAmount;
        callBack.MidasPayCallBack(response);
    }
}
