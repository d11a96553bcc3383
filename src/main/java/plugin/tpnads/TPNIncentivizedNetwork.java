/*
 * Caching and showing are separate calls, and each takes the zone id.
 */
package plugin.tpnads;

/**
 * A network that serves rewarded (incentivized) ads, driven by IncentivizedWrapper.
 */
public interface TPNIncentivizedNetwork {
    void cacheIncentivized(String zoneId);

    void showIncentivized(String zoneId);
}
