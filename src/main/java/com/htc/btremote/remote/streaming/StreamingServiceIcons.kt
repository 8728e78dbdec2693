package com.htc.btremote.remote.streaming

/**
 * Service emoji icons.
 */
object StreamingServiceIcons {

    private val KNOWN = mapOf(
        "netflix" to "\uD83C\uDFAC",        // 🎬
        "prime" to "\uD83D\uDCE6",           // 📦
        "disney" to "\u2728",                // ✨
        "apple" to "\uD83C\uDF4E",           // 🍎
        "hbo" to "\uD83D\uDCFA",             // 📺
        "hulu" to "\uD83D\uDFE2",            // 🟢
        "youtube" to "\u25B6\uFE0F",         // ▶️
        "peacock" to "\uD83E\uDD9A",         // 🦚
        "paramount" to "\u26F0\uFE0F",       // ⛰️
        "mubi" to "\uD83C\uDFA5"             // 🎥
    )

    /** Get an emoji icon for a streaming service ID. Falls back to 🎥. */
    fun emoji(serviceId: String): String {
        // This is a case-insensitive substring match, and the first matching key in insertion
        // order wins. For example, "amazonprime" contains "prime" and gets 📦, and an id containing
        // two keys gets the earlier entry's icon.
        val match = KNOWN.entries.firstOrNull { serviceId.contains(it.key, ignoreCase = true) }
        // The fallback is the same icon used for "mubi".
        return match?.value ?: "\uD83C\uDFA5"
    }

    /** Returns [fallback], or the capitalized service ID if [fallback] is blank. */
    fun displayName(serviceId: String, fallback: String): String =
        fallback.ifBlank { serviceId.replaceFirstChar { it.uppercase() } }
}
