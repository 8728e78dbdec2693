package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.htc.btremote.remote.R

/**
 * Callable only within a RowScope, such as Button content; the sp size follows the user's font
 * scale.
 */
@Composable
private fun RowScope.ClearButtonLabel() {
    Text(stringResource(R.string.btn_clear), fontSize = 15.sp)
}

@Composable
private fun RowScope.SendButtonLabel() {
    Text(stringResource(R.string.btn_send), fontSize = 15.sp)
}
