package com.htc.btremote.remote.ui

import androidx.compose.runtime.DisposableEffectResult

/** Sin-op para retornar desde DisposableEffect cuando no hay limpieza. */
class NoOpDisposable : DisposableEffectResult { override fun dispose() {} }
