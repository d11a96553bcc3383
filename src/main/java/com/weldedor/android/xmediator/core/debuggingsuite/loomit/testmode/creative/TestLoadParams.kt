/*
 * Builds a TestLoadParams from a map of string settings, with each KEY_ constant naming one entry.
 * Numbers that are missing or fail to parse become null or a default, and the develop_mode flag
 * supplies the default event times. createFrom returns a success for every map, including an empty
 * one.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.testmode.creative

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A null event field means no time was given for that event; the error codes and names are stored
 * side by side and are never checked against each other.
 */
internal data class TestLoadParams(
    val loadTime: Long,
    val openTime: Long?,
    val impressionTime: Long?,
    val clickTime: Long?,
    val closeTime: Long?,
    val rewardTime: Long?,
    val exceptionTime: Long?,
    val loadErrorCode: Int?,
    val loadErrorName: String?,
    val presentErrorCode: Int?,
    val presentErrorName: String?,
    val developMode: Boolean = false,
    val presentErrorAdFormat: String? = null
) {
    companion object {
        const val KEY_LOAD_TIME = "load_time"
        const val KEY_OPEN_TIME = "open_time"
        const val KEY_IMPRESSION_TIME = "impression_time"
        const val KEY_CLICK_TIME = "click_time"
        const val KEY_CLOSE_TIME = "close_time"
        const val KEY_REWARD_TIME = "reward_time"
        const val KEY_EXCEPTION_TIME = "exception_time"
        const val KEY_LOAD_ERROR_CODE = "load_error_code"
        const val KEY_LOAD_ERROR_NAME = "load_error_name"
        const val KEY_PRESENT_ERROR_CODE = "present_error_code"
        const val KEY_PRESENT_ERROR_NAME = "present_error_name"
        const val KEY_PRESENT_ERROR_AD_FORMAT = "present_error_ad_format"
        const val KEY_DEVELOP_MODE = "develop_mode"

        fun createFrom(params: Map<String, String>): Either<AdapterLoadError.InvalidConfiguration, TestLoadParams> {
            // String.toBoolean is true only for "true" in any letter case, so a missing key or
            // text such as "yes" leaves developMode false.
            val developMode = params[KEY_DEVELOP_MODE]?.toBoolean() == true

            // In develop mode the open, impression, click, close and reward events fall back to
            // 100, 500, 750, 2000 and 1500; otherwise they fall back to null.
            val openTimeDefault = if (developMode) 100L else null
            val impressionTimeDefault = if (developMode) 500L else null
            val clickTimeDefault = if (developMode) 750L else null
            val closeTimeDefault = if (developMode) 2000L else null
            val rewardTimeDefault = if (developMode) 1500L else null

            // An explicit value wins only if it parses: with develop mode on, open_time="abc"
            // gives null from toLongOrNull and so 100, while "300" gives 300. loadTime falls back
            // to 50 whatever the mode.
            val loadTime = params[KEY_LOAD_TIME]?.toLongOrNull() ?: 50L
            val openTime = params[KEY_OPEN_TIME]?.toLongOrNull() ?: openTimeDefault
            val impressionTime = params[KEY_IMPRESSION_TIME]?.toLongOrNull() ?: impressionTimeDefault
            val clickTime = params[KEY_CLICK_TIME]?.toLongOrNull() ?: clickTimeDefault
            val closeTime = params[KEY_CLOSE_TIME]?.toLongOrNull() ?: closeTimeDefault
            val rewardTime = params[KEY_REWARD_TIME]?.toLongOrNull() ?: rewardTimeDefault
            // The exception time and error fields have no develop-mode fallback; codes become null
            // when not integers, while names and the ad format stay raw strings.
            val exceptionTime = params[KEY_EXCEPTION_TIME]?.toLongOrNull()
            val loadErrorCode = params[KEY_LOAD_ERROR_CODE]?.toIntOrNull()
            val loadErrorName = params[KEY_LOAD_ERROR_NAME]
            val presentErrorCode = params[KEY_PRESENT_ERROR_CODE]?.toIntOrNull()
            val presentErrorName = params[KEY_PRESENT_ERROR_NAME]
            val presentErrorAdFormat = params[KEY_PRESENT_ERROR_AD_FORMAT]

            return TestLoadParams(
                loadTime = loadTime,
                openTime = openTime,
                impressionTime = impressionTime,
                clickTime = clickTime,
                closeTime = closeTime,
                rewardTime = rewardTime,
                exceptionTime = exceptionTime,
                loadErrorCode = loadErrorCode,
                loadErrorName = loadErrorName,
                presentErrorCode = presentErrorCode,
                presentErrorName = presentErrorName,
                developMode = developMode,
                presentErrorAdFormat = presentErrorAdFormat
            ).success()
        }
    }
}
