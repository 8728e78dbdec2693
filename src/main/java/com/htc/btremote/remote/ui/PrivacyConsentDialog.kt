package com.htc.btremote.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.htc.btremote.remote.R

/** First-start consent: only Agree or Disagree closes it. */
@Composable
fun PrivacyConsentDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    var showPolicy by remember { mutableStateOf(false) }
    if (showPolicy) {
        PrivacyPolicyDialog(onDismiss = { showPolicy = false })
        return
    }
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.privacy_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.privacy_body))
                Text(
                    text = stringResource(R.string.privacy_link),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { showPolicy = true },
                )
            }
        },
        confirmButton = { Button(onClick = onAccept, content = privacyAgreeButtonContent) },
        dismissButton = { TextButton(onClick = onDecline, content = privacyDisagreeButtonContent) },
    )
}

/** The privacy policy text with a Close button; opened from the consent dialog and the scan screen. */
@Composable
internal fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.privacy_title)) },
        text = {
            Text(stringResource(R.string.privacy_body), modifier = Modifier.verticalScroll(rememberScrollState()))
        },
        confirmButton = { TextButton(onClick = onDismiss, content = privacyCloseButtonContent) },
    )
}
