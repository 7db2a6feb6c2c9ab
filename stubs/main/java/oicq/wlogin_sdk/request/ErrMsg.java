package oicq.wlogin_sdk.request;

/** Stand-in for the ticket-login SDK (outside SDK): the message of the last failure. */
public class ErrMsg {
    private final String message;

    public ErrMsg(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
