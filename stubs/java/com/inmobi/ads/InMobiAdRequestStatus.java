package com.inmobi.ads;

/**
 * Stand-in for the InMobi SDK's request status (see InMobiInterstitial). It holds the load rule of
 * the stand-in: the SDK knows no placement id of 0 or below, which is not filled.
 */
public class InMobiAdRequestStatus {
    private final StatusCode statusCode;

    public enum StatusCode {
        NO_FILL
    }

    InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    /** Why a load of placementId fails, or null when it is filled. */
    static InMobiAdRequestStatus failureOf(long placementId) {
        return placementId <= 0 ? new InMobiAdRequestStatus(StatusCode.NO_FILL) : null;
    }
}
