/*
 * Rating state a chat message can carry, NONE by default.
 */
package com.htc.btremote.remote.ui

enum class ChatFeedback {
    NONE,
    UP,
    DOWN,
    REPORTED,
}
