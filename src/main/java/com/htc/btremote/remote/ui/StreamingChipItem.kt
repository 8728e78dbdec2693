/*
 * Renders the streaming option at a lazy-list index as a chip, passing every chip the same accent
 * colour and selection callback.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.htc.btremote.remote.streaming.StreamingOption

internal class StreamingChipItem(
    private val items: List<StreamingOption>,
    private val accentBlue: Color,
    private val onSelectOption: (StreamingOption) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the item list, or the list lookup throws.
        val opt = items[index]
        StreamingChip(opt, accentBlue, onSelectOption)
    }
}
