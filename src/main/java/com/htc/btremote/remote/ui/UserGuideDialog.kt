package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.htc.btremote.remote.R

/**
 * Needs a RowScope caller, such as a Button's content lambda.
 */
@Composable
private fun RowScope.CloseButtonLabel() {
    Text(stringResource(R.string.help_close))
}
