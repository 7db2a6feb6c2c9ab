package com.tencent.midas.api;

/** Stand-in for the Midas billing SDK (outside SDK): how a pay ends. */
public interface IAPMidasPayCallBack {
    void MidasPayCallBack(APMidasResponse response);

    void MidasPayNeedLogin();
}
