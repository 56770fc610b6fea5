package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's (org.onepf:openiab) IabResult: a billing response code (0 is success,
 * 1 user canceled, 3 billing unavailable, 4 item unavailable, 6 error, 8 item not owned) and a
 * message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }
}
