/*
 * Caching, the readiness check and showing each take the same location string as their key.
 */
package plugin.tpnads;

/**
 * A network that serves interstitials, driven by InterstitialWrapper. The location may be null.
 */
public interface TPNInterstitialNetwork {
    void showInterstitial(String location);

    void cacheInterstitial(String location);

    boolean hasInterstitialReady(String location);
}
