/*
 * Turns sensor readings into throttled relative mouse moves and an on-screen pointer offset. Each
 * event smooths the X and Z values and drops small ones. It scales them by sensitivity into
 * deltas, which are summed into accDx/accDy and the clamped viz states. The whole part is sent at
 * most about every 33 ms. The one-element arrays are caller-owned boxes whose values persist
 * across events.
 */
package com.htc.btremote.remote.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableFloatState

/**
 * Listener de sensores para el modo Air Mouse.
 *
 * Filtra los valores del sensor, calcula el offset visual e
 * integra el movimiento. Cada ~33 ms (~30 fps) convierte los deltas
 * acumulados en un onMouseMove.
 */
class AirMouseSensorListener(
    private val filteredX: FloatArray,
    private val filteredZ: FloatArray,

    private val accDx: FloatArray,
    private val accDy: FloatArray,

    private val lastSendTime: LongArray,

    private val onMouseMove: (Int, Int) -> Unit,

    private val sensitivityState: MutableFloatState,

    private val vizXState: MutableFloatState,
    private val vizYState: MutableFloatState
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        val rawX = event.values[0]
        val rawZ = event.values[2]
 
        // Smooths with 80% old and 20% new, so from 0 a raw 1.0 gives 0.2.
        filteredX[0] = filteredX[0] * 0.80f + rawX * 0.19999999f
        filteredZ[0] = filteredZ[0] * 0.80f + rawZ * 0.19999999f
 
        val dx = if (Math.abs(filteredX[0]) > 0.03f) filteredX[0] else 0f
        val dy = if (Math.abs(filteredZ[0]) > 0.03f) filteredZ[0] else 0f
 
        // Delta de movimiento escalado por la sensibilidad
        val vizMult = 15f
        // Axes are swapped and negated: filtered Z drives horizontal motion, and filtered X drives
        // vertical motion.
        val instDx = -dy * sensitivityState.floatValue * vizMult
        val instDy = -dx * sensitivityState.floatValue * vizMult
 
        accDx[0] += instDx
        accDy[0] += instDy
 
        val vizFactor = 0.3f
        vizXState.floatValue = (vizXState.floatValue + instDx * vizFactor).coerceIn(-200f, 200f)
        vizYState.floatValue = (vizYState.floatValue + instDy * vizFactor).coerceIn(-200f, 200f)
 
        val now = System.currentTimeMillis()
        if (now - lastSendTime[0] >= 33) {
            val outDx = accDx[0].toInt()
            val outDy = accDy[0].toInt()
            // toInt truncates toward zero, and the remainder is dropped when the sums reset after
            // sending. If both truncate to 0, the sums and timer keep running.
            if (outDx != 0 || outDy != 0) {
                onMouseMove(outDx, outDy)
                accDx[0] = 0f
                accDy[0] = 0f
                lastSendTime[0] = now
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
