package org.prebid.mobile.api.exceptions;

/**
 * Stand-in for the Prebid Mobile SDK (see org.prebid.mobile.PrebidMobile): an error of a load or a
 * show; its message is "type: reason".
 */
public class AdException extends Exception {
    public static final String INTERNAL_ERROR = "SDK internal error";
    public static final String SERVER_ERROR = "Server error";

    public AdException(String type, String message) {
        super(type + ": " + message);
    }
}
