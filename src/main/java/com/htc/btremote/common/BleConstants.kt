package com.htc.btremote.common

import java.util.UUID

/**
 * BLE GATT service / characteristic UUIDs and packet constants.
 */
object BleConstants {

    /** Service UUID (0xFFF0) */
    val SERVICE_UUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    /** Characteristic 1: Command (0xFFF1) */
    val CMD_CHAR_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")

    /** Characteristic 2: Status (0xFFF2) */
    val STATUS_CHAR_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")

    /** Characteristic 3: Profile (0xFFF3) */
    val PROFILE_CHAR_UUID: UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")

    /** CCCD descriptor UUID — used to enable notifications. */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** BLE advertisement name prefix used to filter scan results. */
    const val DEVICE_NAME_PREFIX: String = "HTC_Projector"

    // ── Command packet prefix bytes ─────────────────────────────────────

    /** Large text: prefix (0xFF) + chunks + end (0xFE) */
    const val TEXT_PREFIX: Byte = 0xFF.toByte()
    /**
     * Values above 0x7F need toByte(), so they are stored as negative bytes: 0xFF is -1 and 0xFE
     * is -2.
     */
    const val TEXT_END: Byte = 0xFE.toByte()

    /** Deeplink prefix (0xFD) */
    const val DEEP_LINK_PREFIX: Byte = 0xFD.toByte()

    /** Mouse events: category byte (0x07) + action + params */
    const val MOUSE_CATEGORY: Byte = 0x07
    /**
     * Action codes go in the second byte after MOUSE_CATEGORY. MousePacket.parse switches on them,
     * so they must stay distinct from MOUSE_DOWN through MOUSE_HSCROLL.
     */
    const val MOUSE_MOVE: Byte = 0x01
    const val MOUSE_CLICK: Byte = 0x02
    const val MOUSE_RIGHT_CLICK: Byte = 0x03
    const val MOUSE_SCROLL: Byte = 0x04

    /** Metadata prefix (0xFC) */
    const val CMD_META_PREFIX: Byte = 0xFC.toByte()

    /** Mouse events: further action codes */
    const val MOUSE_DOWN: Byte = 0x05
    const val MOUSE_UP: Byte = 0x06
    /**
     * This equals MOUSE_CATEGORY, which does no harm because it is only read in the action
     * position.
     */
    const val MOUSE_HSCROLL: Byte = 0x07
}
