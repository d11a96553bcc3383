package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK (see AppLovinSdk): the configuration an initialized SDK hands on.
 */
public class AppLovinSdkConfiguration {
}
