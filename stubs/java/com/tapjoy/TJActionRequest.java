package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (see Tapjoy): a purchase or reward request from content.
 */
public interface TJActionRequest {
}
