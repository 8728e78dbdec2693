/*
 * One chat entry; id and createdAt default to a random UUID and the current time.
 */
package com.htc.btremote.remote.ui

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val feedback: ChatFeedback = ChatFeedback.NONE,
)
