package com.inmobi.sdk;

/** Stand-in for the InMobi SDK's init listener (see InMobiSdk): a null error is a success. */
public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
