/*
 * Shows a scrollable help dialog that explains the top bar, bottom tabs, remote buttons, touchpad
 * gestures and the keyboard and text tabs, in that order, ending with a layout paragraph.
 * UserGuideDialog reads two theme colors once and passes them down, so the icon circles share one
 * tint and background. Most entries use GuideIconRow. Entries that need a drawing rather than a
 * single icon (status pill, D-pad, input source, USB, focus pair) have their own row helpers that
 * repeat the same shape: a circle on the left and a title and description column taking the rest.
 * The dialog keeps no state and only reports closing through onDismiss.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AdsClick
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Filter2
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwipeVertical
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.htc.btremote.remote.R

/**
 * Label for the Close button. The RowScope receiver matches TextButton's content scope.
 */
@Composable
private fun RowScope.CloseButtonLabel() {
    Text(stringResource(R.string.help_close))
}

/**
 * All text shown comes from string resources except the literal USB circle label, so most
 * translation work happens in the resource files.
 */
@Composable
fun UserGuideDialog(onDismiss: () -> Unit) {
    // Both colors are read once from the current theme and handed to every row. A theme change
    // recomposes this function and updates all circles together.
    val iconColor = MaterialTheme.colorScheme.onSurfaceVariant
    val circleBackground = MaterialTheme.colorScheme.surfaceVariant

    // Back press and outside tap call onDismissRequest. The Close button calls the same onDismiss,
    // so the caller handles every way of closing alike.
    Dialog(onDismissRequest = onDismiss) {
        // The rounded 16dp surface carries a small tonalElevation, which gives the surface color a
        // light tonal tint in Material 3.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp
        ) {
            // The outer column stacks the title, the scroll area and the Close button. Only the
            // middle part scrolls, so the title and Close button stay in place.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .fillMaxWidth()
            ) {
                // The headline sits outside the scroll area, so it stays visible while the entries
                // scroll.
                Text(
                    text = stringResource(R.string.help_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall
                )

                // heightIn caps the scroll area at 560dp, and longer content scrolls inside that
                // height. The 12dp vertical padding comes after verticalScroll, so it belongs to
                // the scrolled content and moves with it.
                Column(
                    modifier = Modifier
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // ----- 总览 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_intro),
                        body = stringResource(R.string.help_body_intro)
                    )

                    // ----- 顶栏空间 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_title_bar),
                        body = stringResource(R.string.help_title_bar_intro)
                    )
                    // This Back entry explains the top-bar back button. The same icon returns in
                    // the remote section with the btn_back title and a different description.
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                        title = stringResource(R.string.help_title_back),
                        description = stringResource(R.string.help_title_back_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // The connection status entry draws a small preview of the status pill instead
                    // of an icon, so it has its own row helper.
                    GuideTopBarStatusPreviewRow(
                        backgroundColor = circleBackground
                    )
                    // Theme, help and update entries follow the same icon-row pattern with
                    // help_title_ strings for title and description.
                    GuideIconRow(
                        icon = Icons.Outlined.LightMode,
                        title = stringResource(R.string.help_title_theme),
                        description = stringResource(R.string.help_title_theme_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Outlined.HelpOutline,
                        title = stringResource(R.string.help_title_help_btn),
                        description = stringResource(R.string.help_title_help_btn_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.SystemUpdate,
                        title = stringResource(R.string.help_title_update),
                        description = stringResource(R.string.help_title_update_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )

                    // ----- 底部标签栏 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_tabs),
                        body = stringResource(R.string.help_tabs_intro)
                    )
                    // The four tab entries take their titles from the tab_ string resources and
                    // their descriptions from help_desc_tab_ strings.
                    GuideIconRow(
                        icon = Icons.Filled.SettingsRemote,
                        title = stringResource(R.string.tab_remote),
                        description = stringResource(R.string.help_desc_tab_remote),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Keyboard,
                        title = stringResource(R.string.tab_keyboard),
                        description = stringResource(R.string.help_desc_tab_keyboard),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.TouchApp,
                        title = stringResource(R.string.tab_touchpad),
                        description = stringResource(R.string.help_desc_tab_touchpad),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.Chat,
                        title = stringResource(R.string.tab_text),
                        description = stringResource(R.string.help_desc_tab_text),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )

                    // ----- 遥控器界面 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_remote),
                        body = stringResource(R.string.help_remote_intro)
                    )
                    // The hold-to-repeat hint is plain primary-colored text. Its 4dp bottom
                    // padding adds to the 12dp column spacing, so the D-pad entry sits 16dp below
                    // it.
                    Text(
                        text = stringResource(R.string.help_hold_repeat),
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The D-pad entry draws a miniature pad with four arrows and an OK label
                    // rather than one icon.
                    GuideMiniDpad(
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // From here the remote buttons are listed with btn_ titles and help_desc_
                    // descriptions, one row per button.
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                        title = stringResource(R.string.btn_back),
                        description = stringResource(R.string.help_desc_back),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Home,
                        title = stringResource(R.string.btn_home),
                        description = stringResource(R.string.help_desc_home),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Menu,
                        title = stringResource(R.string.btn_menu),
                        description = stringResource(R.string.help_desc_menu),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.PowerSettingsNew,
                        title = stringResource(R.string.btn_power),
                        description = stringResource(R.string.help_desc_power),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // Input source uses InputSourceIcon instead of an ImageVector, so it needs its
                    // own row helper. Its title and description are fixed inside that helper.
                    GuideInputSourceRow(
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Settings,
                        title = stringResource(R.string.btn_settings),
                        description = stringResource(R.string.help_desc_settings),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Apps,
                        title = stringResource(R.string.btn_apps),
                        description = stringResource(R.string.help_desc_apps),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.VolumeUp,
                        title = stringResource(R.string.btn_vol_up),
                        description = stringResource(R.string.help_desc_vol_up),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.VolumeDown,
                        title = stringResource(R.string.btn_vol_down),
                        description = stringResource(R.string.help_desc_vol_down),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.VolumeOff,
                        title = stringResource(R.string.btn_mute),
                        description = stringResource(R.string.help_desc_mute),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Cast,
                        title = stringResource(R.string.btn_screencast),
                        description = stringResource(R.string.help_desc_cast),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // This circle shows a text literal instead of an icon. It is the one label
                    // here not loaded from resources, so it reads the same in every language.
                    GuideTextCircleRow(
                        text = "USB",
                        title = stringResource(R.string.btn_usb),
                        description = stringResource(R.string.help_desc_usb),
                        textColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // The two focus keys share one entry that shows two circles side by side.
                    GuideFocusPairRow(
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // Unlike the button rows above, this entry uses help_ strings for both title
                    // and description.
                    GuideIconRow(
                        icon = Icons.Filled.Movie,
                        title = stringResource(R.string.help_streaming_title),
                        description = stringResource(R.string.help_streaming_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )

                    // ----- 触摸板 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_touchpad),
                        body = stringResource(R.string.help_touchpad_intro)
                    )
                    // Each touchpad gesture entry uses help_tp_ strings for both title and
                    // description.
                    GuideIconRow(
                        icon = Icons.Filled.OpenWith,
                        title = stringResource(R.string.help_tp_move_title),
                        description = stringResource(R.string.help_tp_move_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.AdsClick,
                        title = stringResource(R.string.help_tp_left_title),
                        description = stringResource(R.string.help_tp_left_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Filter2,
                        title = stringResource(R.string.help_tp_right_title),
                        description = stringResource(R.string.help_tp_right_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.SwipeVertical,
                        title = stringResource(R.string.help_tp_scroll_title),
                        description = stringResource(R.string.help_tp_scroll_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    GuideIconRow(
                        icon = Icons.Filled.Speed,
                        title = stringResource(R.string.help_tp_speed_title),
                        description = stringResource(R.string.help_tp_speed_desc),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )

                    // ----- 键盘 / 文本 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_keyboard),
                        body = stringResource(R.string.help_keyboard_intro)
                    )
                    // Uses the same icon and title as the Keyboard tab entry above, but
                    // help_keyboard_detail as its description.
                    GuideIconRow(
                        icon = Icons.Filled.Keyboard,
                        title = stringResource(R.string.tab_keyboard),
                        description = stringResource(R.string.help_keyboard_detail),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )
                    // The text section gets its own paragraph, separate from the keyboard section,
                    // and is followed by the Chat-icon entry.
                    HelpParagraph(
                        title = stringResource(R.string.help_section_text),
                        body = stringResource(R.string.help_text_intro)
                    )
                    // Uses the same icon and title as the Text tab entry above, but
                    // help_text_detail as its description.
                    GuideIconRow(
                        icon = Icons.AutoMirrored.Filled.Chat,
                        title = stringResource(R.string.tab_text),
                        description = stringResource(R.string.help_text_detail),
                        iconColor = iconColor,
                        backgroundColor = circleBackground
                    )

                    // ----- 布局 -----
                    HelpParagraph(
                        title = stringResource(R.string.help_section_layout),
                        body = stringResource(R.string.help_body_layout)
                    )
                }

                // align(Alignment.End) puts the button at the trailing edge of the outer column.
                // That edge is right in left-to-right layouts and left in right-to-left ones.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    CloseButtonLabel()
                }
            }
        }
    }
}

/** 模拟顶部栏「已连接」胶囊（44dp 底盘 + 彩色圆点 + 文字） */
@Composable
private fun GuideTopBarStatusPreviewRow(backgroundColor: Color) {
    // One color value is used for both the dot and the label, so the two always match.
    val statusGreen = Color(0xFF4CAF50)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44dp circle is the same size as GuideIconRow's, so this entry's text column starts
        // at the same x as the icon rows.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // Width left for the label: 44dp minus 4dp padding on each side leaves 36dp, and minus
            // the 8dp dot and the 6dp gap leaves 22dp. That is why the label is limited to one
            // line.
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(statusGreen)
                )
                // maxLines = 1 with an ellipsis cuts the status text to the narrow space left
                // inside the circle instead of wrapping it.
                Text(
                    text = stringResource(R.string.status_connected),
                    color = statusGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // weight(1f) gives the text column all width left after the circle and the 12dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.help_title_status),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = stringResource(R.string.help_title_status_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Section header in primary color over body text, spaced 4dp apart. It has no circle, so it spans
 * the full width, unlike the entry rows.
 */
@Composable
private fun HelpParagraph(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            text = body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** 单图标说明行 */
@Composable
private fun GuideIconRow(
    icon: ImageVector,
    title: String,
    description: String,
    iconColor: Color,
    backgroundColor: Color
) {
    // Layout shared by most entries: a 44dp circle, a 12dp gap, then a text column with
    // weight(1f). The status, input-source and USB rows copy these numbers, so changing the circle
    // size or gap here means changing them there to keep the text columns aligned.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the title text beside the icon carries the
            // meaning. Accessibility services treat the icon as decorative.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = iconColor
            )
        }
        // The title uses titleSmall in onSurface and the description uses bodySmall in
        // onSurfaceVariant. Every row helper below uses the same pair.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** 输入源图标行（复用父级传入的 icon 颜色） */
@Composable
private fun GuideInputSourceRow(iconColor: Color, backgroundColor: Color) {
    // Same 44dp circle and 12dp gap as GuideIconRow, so this row lines up with the icon rows
    // around it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // InputSourceIcon receives the caller's icon color, so it is tinted like the vector
            // icons in the other rows.
            InputSourceIcon(iconColor, 26.dp, 22.dp)
        }
        // Title and description are fixed string resources here rather than parameters, because
        // this helper serves only the input-source entry.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.btn_input_source),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = stringResource(R.string.help_desc_input_source),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** USB 等文字圆钮说明行 */
@Composable
private fun GuideTextCircleRow(
    text: String,
    title: String,
    description: String,
    textColor: Color,
    backgroundColor: Color
) {
    // Same 44dp circle and 12dp gap as GuideIconRow. The circle holds a short text instead of an
    // icon.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            // The text is drawn in 12sp bold in textColor, which the dialog sets to the shared
            // icon color.
            Text(
                text = text,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Focus+ / Focus- 并排说明行 */
@Composable
private fun GuideFocusPairRow(iconColor: Color, backgroundColor: Color) {
    // Two 40dp circles with a 6dp gap take 86dp, wider than the 44dp circle used elsewhere. This
    // row's text column therefore starts further right and is narrower.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alignment.Top only matters if the circles differ in height. Both are 40dp, so they sit
        // level.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(backgroundColor),
                contentAlignment = Alignment.Center
            ) {
                // The two circles differ only in the glyph passed to FocusIcon, and both use the
                // shared icon color.
                FocusIcon("+", iconColor)
            }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(backgroundColor),
                contentAlignment = Alignment.Center
            ) {
                FocusIcon("\u2212", iconColor)
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.help_focus_pair_title),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = stringResource(R.string.help_focus_pair_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** 示意小方向键（四向箭头 + 中间 OK） */
@Composable
private fun GuideMiniDpad(iconColor: Color, backgroundColor: Color) {
    // The D-pad circle is 52dp rather than 44dp, so the text column in this row starts 8dp further
    // right than in the icon rows.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There is no contentAlignment here. Each child places itself with align, so the arrows
        // can go to the four edges.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(backgroundColor)
        ) {
            // Each arrow is 16dp with a 2dp inset from its edge. Across 52dp that leaves 52 - 2 ×
            // (2 + 16) = 16dp between the left and right arrows for the OK label.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 2.dp)
                    .size(16.dp),
                tint = iconColor
            )
            Icon(
                imageVector = Icons.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 2.dp)
                    .size(16.dp),
                tint = iconColor
            )
            // The OK label sits in a centered inner Box at 9sp bold, so it fits in the middle
            // space between the arrows.
            Box(
                modifier = Modifier.align(Alignment.Center),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.btn_ok),
                    color = iconColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Icon(
                imageVector = Icons.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 2.dp)
                    .size(16.dp),
                tint = iconColor
            )
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 2.dp)
                    .size(16.dp),
                tint = iconColor
            )
        }
        // weight(1f) gives the D-pad title and description the width left after the 52dp pad and
        // the 12dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.help_dpad_title),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = stringResource(R.string.help_dpad_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
