package com.tencent.midas.api.request;

/** Stand-in for the Midas billing SDK (outside SDK): a request to buy game currency. */
public class APMidasGameRequest {
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String zoneId;
    public String pf;
    public String pfKey;
    public String acctType;
    public int resId;
    public boolean isCanChange;
}
