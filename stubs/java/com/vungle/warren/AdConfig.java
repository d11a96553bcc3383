package com.vungle.warren;

/**
 * Stand-in for the Vungle 6 SDK (see Vungle): the options of a played ad.
 */
public class AdConfig {
}
