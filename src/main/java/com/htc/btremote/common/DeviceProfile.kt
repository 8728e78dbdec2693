package com.htc.btremote.common

/**
 * Active device profile. Determines which keycodes are sent for
 * which projector button.
 */
enum class DeviceProfile(val id: String, val label: String) {
    /**
     * fromIdOrNull matches ids case-insensitively and takes the first match in declaration order.
     * Ids must therefore differ by more than letter case.
     */
    DEFAULT  ("default", "Standard"),
    S950_1   ("s950-1",  "S950 Standard"),
    S950_2   ("s950-2",  "S950 Focus"),
    H726_1   ("h726-1",  "H726 Standard"),
    H726_2   ("h726-2",  "H726 Focus");

    /** True when this profile has Focus buttons. */
    val hasFocus: Boolean get() = this == DEFAULT || this == S950_2 || this == H726_2

    /** The 4-direction keystone D-Pad is disabled for every profile. */
    val hasKeystone: Boolean get() = false

    /** Power control is available on every profile. */
    val hasPower: Boolean get() = true

    /** Volume up / down is available on every profile. */
    val hasVolumeControl: Boolean get() = true

    /** Mute is available on every profile. */
    val hasMute: Boolean get() = true

    /** Input source selection is available on every profile. */
    val hasInputSource: Boolean get() = true

    /** Settings is available on every profile. */
    val hasSettings: Boolean get() = true

    /**
     * Only isS950 switches CommandProtocol to its overrides. H726 profiles send the default key
     * codes.
     */
    val isS950: Boolean get() = this == S950_1 || this == S950_2
    val isH726: Boolean get() = this == H726_1 || this == H726_2

    /**
     * fromId never returns null, because an unknown id becomes DEFAULT.
     */
    companion object {
        /**
         * Return the matching profile for a profile id (case-insensitive), or
         * null if the string doesn't match any known id.
         */
        fun fromIdOrNull(id: String): DeviceProfile? =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) }

        /**
         * Non-null variant — returns DEFAULT for unknown ids.
         */
        fun fromId(id: String): DeviceProfile = fromIdOrNull(id) ?: DEFAULT
    }
}
