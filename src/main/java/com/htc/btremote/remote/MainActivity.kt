/*
 * Launches the remote's single Compose screen tree: it draws edge to edge, then wraps the
 * navigation host in the theme, driven by a ThemeState built from this activity.
 */
package com.htc.btremote.remote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.htc.btremote.remote.ui.RemoteNavHost
import com.htc.btremote.remote.ui.theme.BtRemoteTheme
import com.htc.btremote.remote.ui.theme.ThemeState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // remember keeps one ThemeState across recompositions; a recreated activity builds a
            // new one.
            val themeState = remember { ThemeState(this) }
            BtRemoteTheme(themeState) {
                RemoteNavHost()
            }
        }
    }
}
