package org.prebid.mobile;

/**
 * Stand-in for the Prebid Mobile SDK (no bid or ad server is reached: an ad is rendered from the
 * bid response the app hands in). It holds the SDK-wide settings; with the DEBUG log level the
 * SDK's own log lines go to XMediatorLoggerWrapper. Loads and shows answer on the main thread.
 */
public class PrebidMobile {
    public enum VastMediaSelectionStrategy { LOW_QUALITY, MEDIUM_QUALITY, HIGH_QUALITY, HIGH_LIMITED_QUALITY }

    public enum LogLevel { NONE, DEBUG }

    public static VastMediaSelectionStrategy vastMediaSelectionStrategy = VastMediaSelectionStrategy.LOW_QUALITY;
    public static boolean isCoppaEnabled = false;
    public static int bannerTimeout = 6000;

    private static LogLevel logLevel = LogLevel.NONE;
    private static final XMediatorLoggerWrapper logger = new XMediatorLoggerWrapper();

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /** The SDK's debug log line, written only at the DEBUG log level. */
    public static void debug(String tag, String message) {
        if (logLevel == LogLevel.DEBUG) {
            logger.debug(tag, message);
        }
    }
}
