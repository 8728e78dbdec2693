/*
 * Supplies ready-made composable slot contents for the scan screen: its title, help icon, privacy
 * link, device icon and the permission and Bluetooth button labels. RowScope-typed lambdas fit
 * button content slots, and the plain ones fit other slots. None holds state, and all text comes
 * from string resources.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.btremote.remote.R

internal val scanTitleContent: @Composable () -> Unit = {
  Text(text = stringResource(R.string.scan_title))
}

/**
 * The icon's accessibility label is the help center title string.
 */
internal val scanHelpIconContent: @Composable () -> Unit = {
  Icon(imageVector = Icons.Outlined.HelpOutline,
      contentDescription = stringResource(id = R.string.help_center_title))
}

/**
 * Small text in the theme's muted variant color sets the link apart from the main content.
 */
internal val scanPrivacyLinkContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.privacy_link),
      color = MaterialTheme.colorScheme.onSurfaceVariant, style =
          MaterialTheme.typography.bodySmall)
}

/**
 * Fills whatever size its caller gives and centers a fixed 26 dp icon, so the caller's container
 * sets the overall size.
 */
internal val scanDeviceIconContent: @Composable () -> Unit = {
  Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center,
  ) {
    Icon(painter = painterResource(R.drawable.ic_scan_device_projector),
        contentDescription = stringResource(R.string.scan_device_icon_cd), modifier =
            Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
  }
}

/**
 * This label and the two below share 16 sp semibold styling; change them together to keep the
 * buttons consistent.
 */
internal val permOpenSettingsButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.perm_open_settings), fontSize = 16.sp, fontWeight =
      FontWeight.SemiBold)
}

internal val permGrantButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.perm_grant), fontSize = 16.sp, fontWeight =
      FontWeight.SemiBold)
}

internal val btEnableButtonContent: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.bt_off_enable), fontSize = 16.sp, fontWeight =
      FontWeight.SemiBold)
}
