package com.htc.btremote.remote.ui

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

/** Desregistra el listener del sensor al salir del modo Air Mouse. */
class SensorListenerDisposable(
    private val sensorManager: SensorManager,
    private val listener: AirMouseSensorListener
) : DisposableEffectResult {
    /**
     * Stops sensor callbacks for this listener, so onMouseMove no longer fires.
     */
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
