/*
 * Shows a text field that fills the remaining height, with two equal-width buttons under it. Send
 * passes the current text to the caller's callback, and Clear resets the field. The text is the
 * only state and lives inside this composable, so the caller sees it only when Send is pressed.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.htc.btremote.remote.R

/**
 * Label for the Clear button. The RowScope receiver means it can only be called from button
 * content, which is a RowScope.
 */
@Composable
private fun RowScope.ClearButtonLabel() {
    Text(stringResource(R.string.btn_clear), fontSize = 15.sp)
}

/**
 * Label for the Send button. It has the same RowScope receiver and font size as the Clear label,
 * so both buttons read alike.
 */
@Composable
private fun RowScope.SendButtonLabel() {
    Text(stringResource(R.string.btn_send), fontSize = 15.sp)
}

/** Text tab: a field whose text Send passes to [onSendText]; Clear empties it. */
@Composable
fun TextTab(onSendText: (String) -> Unit) {
    // rememberSaveable keeps the typed text across recreation such as rotation. Send does not
    // clear it, so the same text can be sent again.
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // weight(1f) makes the field take all column height left after the button row and the 12dp
        // gap.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().weight(1f),
            label = { Text(stringResource(R.string.text_hint)) },
            placeholder = { Text(stringResource(R.string.text_placeholder)) },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both buttons have weight(1f), so they split the row width equally after the 12dp
            // gap. Clear only empties local state and sends nothing. Send checks isNotEmpty, so
            // text made only of spaces is still sent.
            OutlinedButton(onClick = { text = "" }, modifier = Modifier.weight(1f)) { ClearButtonLabel() }
            // An empty field sends nothing.
            Button(onClick = { if (text.isNotEmpty()) onSendText(text) }, modifier = Modifier.weight(1f)) { SendButtonLabel() }
        }
    }
}
