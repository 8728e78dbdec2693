package com.htc.btremote.remote.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.htc.btremote.remote.viewmodel.RemoteViewModel

// PLACEHOLDER: replaced by its issue
@Composable
fun RemoteScreen(address: String, onBack: () -> Unit, onOpenHelp: () -> Unit, viewModel: RemoteViewModel) {}

@Composable
internal fun InputSourceIcon(color: Color, width: Dp, height: Dp) {}

@Composable
internal fun FocusIcon(text: String, color: Color) {}
