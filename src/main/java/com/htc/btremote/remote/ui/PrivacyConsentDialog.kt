package com.htc.btremote.remote.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by its issue
@Composable
fun PrivacyConsentDialog(onAccept: () -> Unit, onDecline: () -> Unit) {}
