package com.tencent.midas.api;

/** Stand-in for the Midas billing SDK (outside SDK): a pay result, resultCode 0 when paid. */
public class APMidasResponse {
    public int resultCode;
    public int realSaveNum;
}
