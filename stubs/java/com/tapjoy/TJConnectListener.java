package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (see Tapjoy): the outcome of connect.
 */
public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
