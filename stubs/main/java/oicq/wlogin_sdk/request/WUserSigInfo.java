package oicq.wlogin_sdk.request;

/** Stand-in for the ticket-login SDK (outside SDK): the tickets of a login. */
public class WUserSigInfo {
    public byte[] _vkey;
    public byte[] _userA8;
    public byte[] _userStSig;
    public byte[] _sKey;
}
