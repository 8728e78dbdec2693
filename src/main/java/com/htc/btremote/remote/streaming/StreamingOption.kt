package com.htc.btremote.remote.streaming

/**
 * A single streaming option for a title (one service + link + quality).
 */
data class StreamingOption(
    val serviceId: String,
    val serviceName: String,
    val type: String,
    val link: String,
    val videoLink: String?,
    val quality: String?
)
