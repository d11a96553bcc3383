package com.vungle.warren;

/**
 * Stand-in for the Vungle 6 SDK (see Vungle): the outcome of init, and auto-cached ads.
 */
public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
