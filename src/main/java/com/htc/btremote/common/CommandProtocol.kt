package com.htc.btremote.common

/**
 * Maps [RemoteCommand] enum values to BLE key codes.
 *
 * S950 profiles use the overrides in [s950Override]; anything else
 * falls back to [defaultKeyCode].
 */
object CommandProtocol {

    /**
     * Convert a [RemoteCommand] to its BLE key code for the active [profile].
     * Returns 0 for unmapped commands (caller skips writing).
     */
    fun toKeyCode(cmd: RemoteCommand, profile: DeviceProfile = DeviceProfile.DEFAULT): Int {
        // The S950 overrides win. A null override falls through, so S950 commands that are not
        // listed there send the standard codes.
        if (profile.isS950) {
            s950Override(cmd)?.let { return it }
        }
        // The default map yields 0 for any command with no key code, and 0 marks "nothing to
        // send".
        return defaultKeyCode(cmd)
    }

    /**
     * S950-only BLE key codes.
     * Returns null if no override applies.
     */
    private fun s950Override(cmd: RemoteCommand): Int? = when (cmd) {
        // Code meaning depends on the profile. For example, 0x0146 is APPS here but STRESS_TEST in
        // the default map, and 0x015E is SCREENCAST here but PRIME_VIDEO there.
        RemoteCommand.INPUT_SOURCE -> 0x00B2   // S950 Source = keycode 178
        RemoteCommand.APPS         -> 0x0146   // S950 Apps = keycode 326
        RemoteCommand.FOCUS_UP     -> 0x00B8   // S950 Focus+ = keycode 184
        RemoteCommand.FOCUS_DOWN   -> 0x00B7   // S950 Focus- = keycode 183
        RemoteCommand.SCREENCAST   -> 0x015E   // S950 Streaming = keycode 350
        RemoteCommand.NETFLIX      -> 0x0084   // S950 Netflix = keycode 132
        RemoteCommand.YOUTUBE      -> 0x0083   // S950 YouTube = keycode 131
        RemoteCommand.DISNEY       -> 0x0138   // S950 Disney+ = keycode 312
        RemoteCommand.PRIME_VIDEO  -> 0x0086   // S950 Prime = keycode 134
        else                       -> null
    }

    /** Standard keycode map (used for non-S950 profiles and as a fallback). */
    private fun defaultKeyCode(cmd: RemoteCommand): Int = when (cmd) {
        // Source / Apps / Streaming / Focus
        RemoteCommand.INPUT_SOURCE -> 0x0141   // 321
        RemoteCommand.APPS         -> 0x011C   // 284
        RemoteCommand.FOCUS_UP     -> 0x013D   // 317
        RemoteCommand.FOCUS_DOWN   -> 0x013E   // 318
        // Several commands share a code: SCREENCAST and AIRPLAY both send 0x014D, NAV_MENU and
        // SETTINGS both send 0x00B0, and POWER and SHUTDOWN both send 26. A code therefore cannot
        // be mapped back to a single command.
        RemoteCommand.SCREENCAST   -> 0x014D   // 333 (Streaming)
        RemoteCommand.NETFLIX      -> 0x0151   // 337
        RemoteCommand.YOUTUBE      -> 0x0152   // 338
        RemoteCommand.DISNEY       -> 0x0153   // 339
        RemoteCommand.PRIME_VIDEO  -> 0x015E   // 350

        // Navigation
        RemoteCommand.NAV_UP     -> 19
        // These navigation, volume and power values are Android KeyEvent codes, such as DPAD_UP=19
        // and BACK=4.
        RemoteCommand.NAV_DOWN   -> 20
        RemoteCommand.NAV_LEFT   -> 21
        RemoteCommand.NAV_RIGHT  -> 22
        RemoteCommand.NAV_OK     -> 23
        RemoteCommand.NAV_BACK   -> 4
        RemoteCommand.NAV_HOME   -> 3
        RemoteCommand.NAV_MENU   -> 0x00B0    // 176 — projector settings menu
        RemoteCommand.VOICE      -> 231

        // Settings / System / Volume
        RemoteCommand.VOL_UP      -> 24
        RemoteCommand.VOL_DOWN    -> 25
        RemoteCommand.VOL_MUTE    -> 164
        RemoteCommand.POWER       -> 26
        RemoteCommand.SLEEP       -> 223             // KEYCODE_SLEEP
        RemoteCommand.SHUTDOWN    -> 26              // KEYCODE_POWER — same as POWER
        RemoteCommand.SETTINGS    -> 0x00B0          // 176 — projector settings menu
        RemoteCommand.AUTO_FOCUS  -> 0x013F          // 319
        RemoteCommand.PRJ_MODE    -> 0x0140          // 320
        RemoteCommand.BRC_PAIR        -> 0x0142   // 322
        RemoteCommand.PRJ_RATIO       -> 0x0143   // 323
        RemoteCommand.ZOOM_IN         -> 0x0144   // 324
        RemoteCommand.ZOOM_OUT        -> 0x0145   // 325
        RemoteCommand.STRESS_TEST     -> 0x0146   // 326
        RemoteCommand.PIC_TEST        -> 0x0147   // 327
        RemoteCommand.FACTORY_RESET   -> 0x0148   // 328
        RemoteCommand.FACTORY_TEST    -> 0x0149   // 329
        RemoteCommand.CALIBRATION     -> 0x014A   // 330
        RemoteCommand.BT_SPEAKER      -> 0x014B   // 331
        RemoteCommand.KEYSTONE        -> 0x014C   // 332
        RemoteCommand.KEYSTONE_INIT   -> 0x015B   // 347 — Init keystone
        RemoteCommand.KEYSTONE_SWITCH -> 0x015C   // 348 — Switch h/v keystone axis
        RemoteCommand.AIRPLAY         -> 0x014D   // 333
        RemoteCommand.MIRACAST        -> 0x014E   // 334
        RemoteCommand.PRJ_INFO        -> 0x014F   // 335
        RemoteCommand.CLR_DATA        -> 0x0150   // 336
        RemoteCommand.CUSTOMER1       -> 0x0154   // 340
        RemoteCommand.CUSTOMER2       -> 0x0155   // 341
        RemoteCommand.CUSTOMER3       -> 0x0156   // 342
        RemoteCommand.PIC_WHITE       -> 0x0157   // 343
        RemoteCommand.PIC_BLACK       -> 0x0158   // 344
        RemoteCommand.PIC_CLEAR       -> 0x0159   // 345
        RemoteCommand.PIC_LIGHT       -> 0x015A   // 346
        RemoteCommand.USB             -> 0x015F   // 351

        // Text keys — Android standard keycodes
        RemoteCommand.KEY_DEL     -> 67   // KEYCODE_DEL
        RemoteCommand.KEY_ENTER   -> 66   // KEYCODE_ENTER
        RemoteCommand.KEY_SPACE   -> 62   // KEYCODE_SPACE
        RemoteCommand.KEY_TAB     -> 61   // KEYCODE_TAB
        RemoteCommand.KEY_ESCAPE  -> 111  // KEYCODE_ESCAPE

        // Media controls
        RemoteCommand.MEDIA_PLAY       -> 126  // KEYCODE_MEDIA_PLAY
        RemoteCommand.MEDIA_PAUSE      -> 127  // KEYCODE_MEDIA_PAUSE
        RemoteCommand.MEDIA_STOP       -> 86   // KEYCODE_MEDIA_STOP
        RemoteCommand.MEDIA_NEXT       -> 87   // KEYCODE_MEDIA_NEXT
        RemoteCommand.MEDIA_PREV       -> 88   // KEYCODE_MEDIA_PREVIOUS
        RemoteCommand.MEDIA_PLAY_PAUSE -> 85   // KEYCODE_MEDIA_PLAY_PAUSE
        RemoteCommand.MEDIA_REWIND     -> 89   // KEYCODE_MEDIA_REWIND
        RemoteCommand.MEDIA_FF         -> 90   // KEYCODE_MEDIA_FAST_FORWARD

        else -> 0  // No direct keycode
    }

    /**
     * Commands that require special handling beyond a simple keycode write.
     */
    fun needsSpecialHandling(cmd: RemoteCommand): Boolean = when (cmd) {
        // These are special even though most of them have a key code. All other commands are
        // special only when their category byte is in 7..13.
        RemoteCommand.CUSTOMER1, RemoteCommand.CUSTOMER2, RemoteCommand.CUSTOMER3,
        RemoteCommand.ZOOM_IN, RemoteCommand.ZOOM_OUT, RemoteCommand.SHUTDOWN -> true
        else -> cmd.category in SPECIAL_CATEGORIES
    }

    /** Command category bytes that are always handled specially. */
    private val SPECIAL_CATEGORIES = setOf<Byte>(7, 8, 9, 10, 11, 12, 13)
}
