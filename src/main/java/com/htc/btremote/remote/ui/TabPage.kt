/*
 * A fixed set of six tab pages, in declaration order.
 */
package com.htc.btremote.remote.ui

internal enum class TabPage { REMOTE, KEYBOARD, TOUCHPAD, AIRMOUSE, VOICE, TEXT }
