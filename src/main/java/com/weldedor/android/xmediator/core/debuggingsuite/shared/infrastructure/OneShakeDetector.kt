/*
 * Turns accelerometer readings into a gesture callback. start stores the callback and registers
 * for readings, each reading is tested against a g-force threshold, and stop unregisters and drops
 * the callback.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import kotlin.math.sqrt

/**
 * Detects one strong shake of the device through the accelerometer.
 */
internal class OneShakeDetector(context: Context) : GestureDetector, SensorEventListener {
    /**
     * as? leaves the manager null when the service is missing. start and stop then only set or
     * clear the callback.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private var onGesture: (() -> Unit)? = null

    override fun start(onGesture: () -> Unit) {
        this.onGesture = onGesture
        // Without an accelerometer, no listener is registered and the gesture never fires.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun stop() {
        sensorManager?.unregisterListener(this)
        onGesture = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        // Total acceleration in g, gravity included, so a device at rest reads about 1. For
        // example, (20, 15, 5) m/s² gives sqrt(650) ≈ 25.5, which divided by 9.81 is 2.6, so no
        // gesture. Every reading above the threshold fires again, so one shake can call onGesture
        // several times.
        if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > SHAKE_THRESHOLD) onGesture?.invoke()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val SHAKE_THRESHOLD = 2.7f
    }
}
