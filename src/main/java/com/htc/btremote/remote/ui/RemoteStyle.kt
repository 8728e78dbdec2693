package com.htc.btremote.remote.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ══════════════════════════════════════════════════════════════════════════
// R E M O T E   S T Y L E
// ══════════════════════════════════════════════════════════════════════════

/**
 * Color scheme and dimensions for the remote UI screen,
 * chosen by dark/light theme and by orientation.
 */
internal class RemoteStyle(isDark: Boolean, isLandscape: Boolean) {

    // ── Button appearance ─────────────────────────────────────────────────
    val btnBg:     Color = if (isDark) Color(0xFF2E3238) else Color(0xFFDDE0E6)
    /**
     * The pressed shade moves away from the background: lighter than btnBg in dark mode, darker in
     * light mode.
     */
    val btnActive: Color = if (isDark) Color(0xFF42474D) else Color(0xFFC5C9D0)
    val btnText:   Color = if (isDark) Color(0xFF9EA3A8) else Color(0xFF5F6368)

    // ── D-pad ring & OK ───────────────────────────────────────────────────
    val dpadBg:    Color = if (isDark) Color(0xFF26292E) else Color(0xFFD3D6DB)
    val dpadOkBg:  Color = if (isDark) Color(0xFF32363C) else Color(0xFFC5C9CF)
    val dpadDot:   Color = if (isDark) Color(0xFF5A5F66) else Color(0xFF9EA3A9)

    // ── Volume / Channel pill ─────────────────────────────────────────────
    val pillBg:    Color = if (isDark) Color(0xFF2A2E33) else Color(0xFFDDE0E6)
    /**
     * The light pill background matches btnBg, but the dark one is slightly darker than dark
     * btnBg.
     */
    val pillSep:   Color = if (isDark) Color(0xFF3C4148) else Color(0xFFC0C4CA)
    val pillIcon:  Color = if (isDark) Color(0xFF8C9198) else Color(0xFF6B7075)

    // ── Semantic colours (same in both themes) ────────────────────────────
    val powerColor:  Color = Color(0xFFEF5350)
    val accentBlue:  Color = Color(0xFF4285F4)
    val menuActive:  Color = Color(0xFF3367D6)

    // ── Dimensions ────────────────────────────────────────────────────────
    val dpadSize:   Dp = if (isLandscape) 180.dp else 200.dp
    /**
     * Landscape is smaller in every row; the D-pad ring beside OK is (200 - 64) / 2 = 68 dp
     * portrait and (180 - 60) / 2 = 60 dp landscape.
     */
    val okSize:     Dp = if (isLandscape) 60.dp  else 64.dp
    val circleSize: Dp = if (isLandscape) 48.dp  else 52.dp
    val iconSize:   Dp = if (isLandscape) 22.dp  else 24.dp
    val pillHeight: Dp = if (isLandscape) 42.dp  else 46.dp
    val gap:        Dp = if (isLandscape) 8.dp   else 10.dp
    val hPad:       Dp = if (isLandscape) 16.dp  else 24.dp
}
