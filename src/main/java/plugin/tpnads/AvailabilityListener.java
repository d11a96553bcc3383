/*
 * One callback, keyed by zone id, carries every change in availability.
 */
package plugin.tpnads;

/**
 * Told when an ad of a zone becomes available or stops being available.
 */
public interface AvailabilityListener {
    void notifyAvailabilityChanged(String zoneId, boolean isAvailable);
}
