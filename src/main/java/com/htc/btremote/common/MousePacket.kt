package com.htc.btremote.common

/**
 * Mouse packet encoder/decoder.
 *
 * Wire format:
 *   Move:        [0x07, 0x01, dx, dy]  (dx/dy signed bytes)
 *   Click:       [0x07, 0x02]
 *   Right Click: [0x07, 0x03]
 *   Scroll:      [0x07, 0x04, amount] (signed)
 *   Down:        [0x07, 0x05]
 *   Up:          [0x07, 0x06]
 *   HScroll:     [0x07, 0x07, amount] (signed)
 */
object MousePacket {

    /**
     * Deltas are clamped before toByte() so they saturate instead of wrapping. For example, 200
     * becomes 127 rather than -56. -128 is excluded, which keeps the range symmetric.
     */
    fun encodeMove(dx: Int, dy: Int): ByteArray {
        return byteArrayOf(
            BleConstants.MOUSE_CATEGORY,
            BleConstants.MOUSE_MOVE,
            dx.coerceIn(-127, 127).toByte(),
            dy.coerceIn(-127, 127).toByte()
        )
    }

    /**
     * Click, right click, down and up are fixed two-byte packets with no parameter.
     */
    fun encodeClick(): ByteArray =
        byteArrayOf(BleConstants.MOUSE_CATEGORY, BleConstants.MOUSE_CLICK)

    fun encodeRightClick(): ByteArray =
        byteArrayOf(BleConstants.MOUSE_CATEGORY, BleConstants.MOUSE_RIGHT_CLICK)

    fun encodeScroll(amount: Int): ByteArray {
        return byteArrayOf(
            BleConstants.MOUSE_CATEGORY,
            BleConstants.MOUSE_SCROLL,
            amount.coerceIn(-127, 127).toByte()
        )
    }

    /** Mouse button down (press). */
    fun encodeDown(): ByteArray =
        byteArrayOf(BleConstants.MOUSE_CATEGORY, BleConstants.MOUSE_DOWN)

    /** Mouse button up (release). */
    fun encodeUp(): ByteArray =
        byteArrayOf(BleConstants.MOUSE_CATEGORY, BleConstants.MOUSE_UP)

    /** Horizontal scroll. */
    fun encodeHScroll(amount: Int): ByteArray {
        return byteArrayOf(
            BleConstants.MOUSE_CATEGORY,
            BleConstants.MOUSE_HSCROLL,
            amount.coerceIn(-127, 127).toByte()
        )
    }

    // ── Decoder ────────────────────────────────────────────────────────

    /** Parsed mouse event from a BLE write payload. */
    sealed class MouseEvent {
        /**
         * Decoded values range from -128 to 127. parse accepts -128 even though the encoders never
         * emit it.
         */
        data class Move(val dx: Int, val dy: Int) : MouseEvent()
        data object Click : MouseEvent()
        data object RightClick : MouseEvent()
        data class Scroll(val amount: Int) : MouseEvent()
        data object Down : MouseEvent()
        data object Up : MouseEvent()
        data class HScroll(val amount: Int) : MouseEvent()
    }

    /** Decode a raw BLE write payload into a [MouseEvent], or null if not a mouse packet. */
    fun parse(data: ByteArray): MouseEvent? {
        // Anything shorter than two bytes, or with a different first byte, is not a mouse packet.
        if (data.size < 2 || data[0] != BleConstants.MOUSE_CATEGORY) return null
        // An unknown action byte yields null.
        return when (data[1]) {
            BleConstants.MOUSE_MOVE -> {
                // Move needs all four bytes. Any trailing bytes beyond the needed length are
                // ignored.
                if (data.size < 4) return null
                // toInt() sign-extends, so 0xFF decodes as -1, matching the signed bytes the
                // encoder writes.
                MouseEvent.Move(data[2].toInt(), data[3].toInt())
            }
            BleConstants.MOUSE_CLICK       -> MouseEvent.Click
            BleConstants.MOUSE_RIGHT_CLICK -> MouseEvent.RightClick
            BleConstants.MOUSE_SCROLL      -> {
                // Scroll and HScroll need the amount byte at index 2.
                if (data.size < 3) return null
                MouseEvent.Scroll(data[2].toInt())
            }
            BleConstants.MOUSE_DOWN        -> MouseEvent.Down
            BleConstants.MOUSE_UP          -> MouseEvent.Up
            BleConstants.MOUSE_HSCROLL     -> {
                if (data.size < 3) return null
                MouseEvent.HScroll(data[2].toInt())
            }
            else -> null
        }
    }
}
