/*
 * Shows a one-time privacy consent dialog, then hosts navigation among the scan, remote and help
 * screens. Consent is remembered in shared preferences. Accepting writes the flag and flips the
 * saveable state, so the next recomposition builds the NavHost. Declining finishes every activity
 * in the task. A single RemoteViewModel created here is passed to both the scan and remote
 * screens.
 */
package com.htc.btremote.remote.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.htc.btremote.remote.viewmodel.RemoteViewModel

private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
private const val PREFS_NAME = "bt_remote_prefs"

/** Top-level navigation host wiring [ScanScreen] → [RemoteScreen] → [HelpCenterScreen]. */
@Composable
fun RemoteNavHost() {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // The preference is only the initial value; rememberSaveable keeps the flag across
    // configuration changes.
    var privacyAccepted by rememberSaveable { mutableStateOf(prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)) }

    if (!privacyAccepted) {
        PrivacyConsentDialog(
            onAccept = {
                prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
                privacyAccepted = true
            },
            onDecline = { (context as? Activity)?.finishAffinity() },
        )
        // Returning early means no nav controller or view model is created until consent is given.
        return
    }

    val navController = rememberNavController()
    // This view model is scoped above the NavHost, so both destinations receive the same instance.
    val viewModel: RemoteViewModel = viewModel()
    NavHost(navController = navController, startDestination = "scan") {
        composable("scan") {
            ScanScreen(
                onDeviceSelected = { address ->
                    navController.navigate("remote/$address") { launchSingleTop = true }
                },
                onOpenHelp = { navController.navigate("help") },
                viewModel = viewModel,
            )
        }
        composable("remote/{address}") { entry ->
            val address = entry.arguments?.getString("address") ?: return@composable
            RemoteScreen(
                address = address,
                onBack = { navController.popBackStack("scan", inclusive = false) },
                onOpenHelp = { navController.navigate("help") },
                viewModel = viewModel,
            )
        }
        composable("help") {
            HelpCenterScreen(onBack = { navController.popBackStack() })
        }
    }
}
