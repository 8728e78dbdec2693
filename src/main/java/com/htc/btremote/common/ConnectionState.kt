package com.htc.btremote.common

/**
 * State of the BLE central connection.
 */
enum class ConnectionState {
    /**
     * Ordinals follow this declaration order, so reordering changes any stored ordinal.
     */
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
