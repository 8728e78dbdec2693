/*
 * Pairs a matched RemoteCommand with its display label and optional metadata.
 */
package com.htc.btremote.remote.ui

import com.htc.btremote.common.RemoteCommand

internal data class VoiceMatchResult(
    val command: RemoteCommand,
    val label: String,
    val meta: String? = null
)
