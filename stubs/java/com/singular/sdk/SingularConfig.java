package com.singular.sdk;

/**
 * Stand-in for the Singular SDK (see Singular): the app's API key and secret.
 */
public class SingularConfig {
    final String apiKey;
    final String secret;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
