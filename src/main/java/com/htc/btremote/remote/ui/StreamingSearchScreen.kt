package com.htc.btremote.remote.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.htc.btremote.remote.streaming.StreamingOption

// PLACEHOLDER: replaced by its issue
@Composable
internal fun StreamingChip(option: StreamingOption, accentBlue: Color, onSelectOption: (StreamingOption) -> Unit) {}

/** The streaming search, opened from the remote tab's streaming entry and the voice tab. */
@Composable
fun StreamingSearchDialog(initialQuery: String, onDismiss: () -> Unit, onSendDeepLink: (String) -> Unit) {}
