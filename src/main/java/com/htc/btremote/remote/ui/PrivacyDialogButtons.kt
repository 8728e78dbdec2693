/*
 * Defines three composable lambdas that show localized privacy-dialog button labels, typed as
 * RowScope extensions so they fit a Material button's content slot.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.htc.btremote.remote.R

internal val privacyDisagreeButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.privacy_disagree))
}

internal val privacyAgreeButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.privacy_agree))
}

/**
 * Unlike the other two, this label comes from the help_close resource.
 */
internal val privacyCloseButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.help_close))
}
