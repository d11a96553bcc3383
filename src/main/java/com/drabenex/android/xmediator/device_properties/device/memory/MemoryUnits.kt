/*
 * Converts byte and kilobyte counts to whole megabytes by integer division, so 1,572,864 bytes
 * gives 1 and 1,023 kilobytes gives 0.
 */
package com.drabenex.android.xmediator.device_properties.device.memory

private const val BYTES_IN_KILOBYTE = 1024L

/**
 * An Int, as the device's memory figures are read back (`Device.memoryTotal` and the like).
 */
internal fun bytesToMB(bytes: Long): Int = (bytes / (BYTES_IN_KILOBYTE * BYTES_IN_KILOBYTE)).toInt()

/**
 * A Long, as the high-level memory stats map holds them.
 */
internal fun kBytesToMB(kiloBytes: Long): Long = kiloBytes / BYTES_IN_KILOBYTE
