package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK (see com.applovin.sdk.AppLovinSdk): why a load or a show failed.
 */
public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The stand-in mediates no other network. */
    public String getMediatedNetworkErrorMessage() {
        // Always "no network filled" in this stub, while the SDK's getWaterfall returns a
        // MaxAdWaterfallInfo object rather than a String.
        return "";
    }

    public String getWaterfall() {
        return "no network filled";
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
