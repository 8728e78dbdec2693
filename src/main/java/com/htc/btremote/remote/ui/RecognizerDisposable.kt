/*
 * Destroys the held SpeechRecognizer, if any, when its DisposableEffect leaves composition.
 */
package com.htc.btremote.remote.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

class RecognizerDisposable(private val recognizer: SpeechRecognizer?) : DisposableEffectResult {
    override fun dispose() {
        recognizer?.destroy()
    }
}
