package com.htc.btremote.remote.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

private const val PREFS_NAME = "bt_remote_prefs"
private const val KEY_DARK_THEME = "dark_theme"

/** Light/dark choice, saved in preferences; starts from the system setting until toggled. */
class ThemeState(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var isDark by mutableStateOf(
        prefs.getBoolean(
            KEY_DARK_THEME,
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES,
        )
    )
        private set

    fun toggle() {
        isDark = !isDark
        prefs.edit().putBoolean(KEY_DARK_THEME, isDark).apply()
    }
}

val LocalThemeState = staticCompositionLocalOf<ThemeState> { error("No ThemeState provided") }

@Composable
fun BtRemoteTheme(themeState: ThemeState, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalThemeState provides themeState) {
        MaterialTheme(
            colorScheme = if (themeState.isDark) darkColorScheme() else lightColorScheme(),
            content = content,
        )
    }
}
