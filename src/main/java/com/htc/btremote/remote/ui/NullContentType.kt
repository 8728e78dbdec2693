/*
 * A content-type function that ignores its argument and always yields null.
 */
package com.htc.btremote.remote.ui

// ─────────────────────────────────────────────────────────────────────────────
// Lazy list helpers
// ─────────────────────────────────────────────────────────────────────────────

internal object NullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type admits only null.
     */
    override fun invoke(item: Any?) = null
}
