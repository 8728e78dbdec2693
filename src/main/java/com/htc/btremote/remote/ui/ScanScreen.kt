package com.htc.btremote.remote.ui

import androidx.compose.runtime.Composable
import com.htc.btremote.remote.viewmodel.RemoteViewModel

// PLACEHOLDER: replaced by its issue
@Composable
fun ScanScreen(onDeviceSelected: (String) -> Unit, onOpenHelp: () -> Unit, viewModel: RemoteViewModel) {}
