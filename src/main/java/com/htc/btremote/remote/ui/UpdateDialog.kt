package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.htc.btremote.remote.R

/**
 * No RowScope receiver, unlike the labels below, so any composable content can call it.
 */
@Composable
private fun UpdateTitle() {
    Text(stringResource(R.string.update_title), fontWeight = FontWeight.SemiBold)
}

/**
 * These labels need a RowScope caller, such as Button content.
 */
@Composable
private fun RowScope.DownloadButtonLabel() {
    Text(stringResource(R.string.update_download))
}

@Composable
private fun RowScope.InstallButtonLabel() {
    Text(stringResource(R.string.update_install))
}

@Composable
private fun RowScope.RetryButtonLabel() {
    Text(stringResource(R.string.update_retry))
}

@Composable
private fun RowScope.CancelButtonLabel() {
    Text(stringResource(R.string.update_cancel))
}
