/*
 * Runs the app-update flow inside a dialog. It checks for a newer version as soon as it opens,
 * then lets the user download the package, checks its MD5 and starts installation. One UpdateState
 * value drives both the body text and which confirm button appears, and each button's coroutine
 * moves that value to the next state. updateInfo, downloadProgress and apkFile are filled in along
 * the way and read by later states. While a download runs, the dialog cannot be closed by back
 * press, outside tap or Cancel.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.btremote.remote.R
import com.htc.btremote.remote.update.UpdateInfo
import com.htc.btremote.remote.update.UpdateManager
import java.io.File
import kotlinx.coroutines.launch

/**
 * Title shared by every state of the dialog.
 */
@Composable
private fun UpdateTitle() {
    Text(stringResource(R.string.update_title), fontWeight = FontWeight.SemiBold)
}

/**
 * Each button label helper only loads a string resource. The RowScope receiver matches
 * TextButton's content scope.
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

@Composable
fun UpdateDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The buttons launch their coroutines in this scope. The scope is cancelled when the dialog
    // leaves composition, which stops any running check or download with it.
    val scope = rememberCoroutineScope()

    // States move IDLE to CHECKING, then to HAS_UPDATE, NO_UPDATE or CHECK_FAILED. From HAS_UPDATE
    // they move to DOWNLOADING, then to READY_INSTALL, DOWNLOAD_FAILED or VERIFY_FAILED. Each
    // failure state goes back to CHECKING through Retry. Because this is held with remember rather
    // than rememberSaveable, it all restarts from IDLE if the dialog leaves composition.
    var state by remember { mutableStateOf(UpdateState.IDLE) }
    // Assigned only on a successful check that returned info, and always before the state becomes
    // HAS_UPDATE. The HAS_UPDATE branches rely on it being non-null.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Percentage reported by the download callback, reset to 0 at each download start. The bar
    // divides it by 100, so a value of 45 draws a bar 0.45 full.
    var downloadProgress by remember { mutableIntStateOf(0) }
    // Set only after the MD5 check passes. Only the Install button reads it.
    var apkFile by remember { mutableStateOf<File?>(null) }
    // remember has no keys, so the version name is read once per composition entry.
    val currentVersion = remember { UpdateManager.getCurrentVersionName(context) }

    // 打开弹窗时立即开始检查更新
    LaunchedEffect(Unit) {
        // With Unit as its key, the check runs once each time the dialog enters composition, not
        // on recomposition. IDLE is therefore only seen before this line runs, and it shows just
        // the version line.
        state = UpdateState.CHECKING
        // The Result has three meanings. Success with null means no newer version. Success with
        // info means an update is available. Failure means the check itself failed.
        UpdateManager.checkUpdate(context)
            .onSuccess { info ->
                if (info != null) {
                    updateInfo = info
                    state = UpdateState.HAS_UPDATE
                } else {
                    state = UpdateState.NO_UPDATE
                }
            }
            .onFailure {
                state = UpdateState.CHECK_FAILED
            }
    }

    // Back press or outside tap closes the dialog in every state except DOWNLOADING, which matches
    // the hidden Cancel button below.
    AlertDialog(
        onDismissRequest = { if (state != UpdateState.DOWNLOADING) onDismiss() },
        title = { UpdateTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // 当前版本号（始终显示）
                Text(
                    text = stringResource(R.string.update_current_version, currentVersion),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )

                // Under the version line, each state shows one message. IDLE adds nothing.
                when (state) {
                    UpdateState.CHECKING -> {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                            Text(stringResource(R.string.update_checking))
                        }
                    }

                    UpdateState.NO_UPDATE -> {
                        Text(stringResource(R.string.update_latest))
                    }

                    UpdateState.CHECK_FAILED -> {
                        Text(
                            stringResource(R.string.update_check_failed),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    UpdateState.HAS_UPDATE -> {
                        updateInfo?.let { info ->
                            Text(
                                stringResource(R.string.update_new_version, info.versionName),
                                fontWeight = FontWeight.Medium,
                            )
                            // isNotBlank also hides the changelog heading when the text is empty
                            // or only whitespace.
                            if (info.changelog.isNotBlank()) {
                                Text(
                                    stringResource(R.string.update_changelog),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                Text(
                                    info.changelog,
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }

                    UpdateState.DOWNLOADING -> {
                        // downloadProgress is a format argument of the string resource, so the
                        // text and the bar show the same number.
                        Text(stringResource(R.string.update_downloading, downloadProgress))
                        LinearProgressIndicator(
                            progress = { downloadProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    UpdateState.DOWNLOAD_FAILED -> {
                        Text(
                            stringResource(R.string.update_download_failed),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    UpdateState.VERIFY_FAILED -> {
                        Text(
                            stringResource(R.string.update_verify_failed),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    UpdateState.READY_INSTALL -> {
                        // Falls back to an empty string when updateInfo is null, so this branch
                        // renders even without info.
                        val versionName = updateInfo?.versionName ?: ""
                        Text(stringResource(R.string.update_new_version, versionName))
                    }

                    UpdateState.IDLE -> {}
                }
            }
        },
        confirmButton = {
            when (state) {
                // Only HAS_UPDATE, READY_INSTALL and the three failure states get a confirm
                // button. CHECKING, NO_UPDATE, DOWNLOADING and IDLE fall to else and show none.
                UpdateState.HAS_UPDATE -> {
                    TextButton(onClick = {
                        scope.launch {
                            // The state switches before the download starts, so the progress UI
                            // and the dismiss lock apply at once.
                            state = UpdateState.DOWNLOADING
                            downloadProgress = 0
                            // The !! relies on the rule that HAS_UPDATE is entered only after
                            // updateInfo has been assigned.
                            val info = updateInfo!!
                            UpdateManager.downloadApk(
                                context,
                                info.apkUrl,
                            ) { downloadProgress = it }
                                .onSuccess { file ->
                                    val md5Ok = UpdateManager.verifyMd5(file, info.md5)
                                    // The downloaded file is checked against the MD5 from the
                                    // update info. On a mismatch the file is deleted and apkFile
                                    // stays unset, so Install never sees it.
                                    if (md5Ok) {
                                        apkFile = file
                                        state = UpdateState.READY_INSTALL
                                    } else {
                                        file.delete()
                                        state = UpdateState.VERIFY_FAILED
                                    }
                                }
                                .onFailure {
                                    // Any download error lands here. downloadProgress keeps its
                                    // last value until the next download resets it.
                                    state = UpdateState.DOWNLOAD_FAILED
                                }
                        }
                    }) { DownloadButtonLabel() }
                }

                // Install can be pressed more than once because the state stays READY_INSTALL. A
                // null apkFile makes the press do nothing.
                UpdateState.READY_INSTALL -> {
                    TextButton(onClick = {
                        apkFile?.let { UpdateManager.installApk(context, it) }
                    }) { InstallButtonLabel() }
                }

                // Every failure, including a failed download or MD5 check, retries from the update
                // check rather than downloading again. updateInfo is refreshed before another
                // download can start.
                UpdateState.DOWNLOAD_FAILED, UpdateState.VERIFY_FAILED, UpdateState.CHECK_FAILED -> {
                    TextButton(onClick = {
                        // 重试：重新检查更新
                        scope.launch {
                            state = UpdateState.CHECKING
                            // This handles the Result the same way as the check in LaunchedEffect,
                            // so the two must be changed together.
                            UpdateManager.checkUpdate(context)
                                .onSuccess { info ->
                                    if (info != null) {
                                        updateInfo = info
                                        state = UpdateState.HAS_UPDATE
                                    } else {
                                        state = UpdateState.NO_UPDATE
                                    }
                                }
                                .onFailure {
                                    state = UpdateState.CHECK_FAILED
                                }
                        }
                    }) { RetryButtonLabel() }
                }

                else -> {}
            }
        },
        dismissButton = {
            if (state != UpdateState.DOWNLOADING) {
                // Shown in every state except DOWNLOADING. onDismiss is passed straight through,
                // so closing is left to the caller.
                TextButton(onClick = onDismiss) {
                    CancelButtonLabel()
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
    )
}
