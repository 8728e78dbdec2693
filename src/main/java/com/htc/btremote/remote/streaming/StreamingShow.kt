/*
 * Holds one streaming title's details and where it can be watched.
 */
package com.htc.btremote.remote.streaming

data class StreamingShow(
    val title: String,
    val year: Int?,
    val overview: String?,
    val posterUrl: String?,
    val rating: Int?,
    val type: String,
    val streamingOptions: List<StreamingOption>
)
