/*
 * Shows the Bluetooth device picker for the remote. It first checks whether the scan permissions
 * are held and Bluetooth is on, and shows a prompt for whichever is missing. Once both hold, it
 * lists the devices the view model has found. Permission and Bluetooth state live in remembered
 * flags, which are read again by the permission launcher, the enable launcher and every resume.
 * Scanning starts by itself the first time the screen is ready with an empty list. A tap on a
 * device, or a new auto-connected address from the view model, navigates through onDeviceSelected,
 * and view-model errors are shown as snackbars and then cleared.
 */
package com.htc.btremote.remote.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.htc.btremote.common.ConnectionState
import com.htc.btremote.remote.R
import com.htc.btremote.remote.ble.ScannedDevice
import com.htc.btremote.remote.viewmodel.RemoteViewModel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull

/** Android 12+ asks for the Bluetooth permissions; older versions need location to scan. */
private val scanPermissions =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(onDeviceSelected: (String) -> Unit, onOpenHelp: () -> Unit, viewModel: RemoteViewModel) {
    val context = LocalContext.current
    // The adapter is looked up once per composition and may be null, which is why every read uses
    // adapter?.isEnabled == true, so a missing adapter counts as Bluetooth being off.
    val adapter = remember { (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter }
    // This is a local function rather than a value, so each call asks the system again, and it is
    // true only when every entry of scanPermissions is granted.
    fun permissionsGranted() = scanPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
    var hasPermission by remember { mutableStateOf(permissionsGranted()) }
    // This flag is set only by the permission launcher's callback, after a request returns with
    // something still missing. It switches the prompt from asking again to opening the app's
    // settings page.
    var permissionDenied by remember { mutableStateOf(false) }
    var btEnabled by remember { mutableStateOf(adapter?.isEnabled == true) }
    var showPolicy by remember { mutableStateOf(false) }

    // The result map is ignored and the real grant state is read back, so a partial grant on
    // Android 12+ still counts as not granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        hasPermission = permissionsGranted()
        permissionDenied = !hasPermission
    }
    // The result code is ignored and the adapter itself decides, so turning Bluetooth on some
    // other way while the request is open is still picked up.
    val enableLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { btEnabled = adapter?.isEnabled == true }
    // Back from the system settings or the Bluetooth switch: read both again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasPermission = permissionsGranted()
        btEnabled = adapter?.isEnabled == true
    }

    // Both conditions must hold before the device list or any automatic scan appears.
    val ready = hasPermission && btEnabled
    // Searches by itself only while it has nothing yet: back from the remote screen it keeps its
    // list, and the Scan button searches again.
    LaunchedEffect(ready) {
        // This is keyed on ready, so it runs at first composition and again each time ready flips.
        // For example, after a grant turns ready from false to true, it scans only if the device
        // list is still empty.
        if (ready && viewModel.devices.value.isEmpty()) viewModel.startScan()
    }
    // The first value is dropped: a stale address from an earlier auto-connect must not navigate
    // again; startScan clears it.
    LaunchedEffect(Unit) {
        // The Unit key keeps a single collector while the screen stays in composition.
        viewModel.autoConnectedAddress.drop(1).filterNotNull().collect { onDeviceSelected(it) }
    }

    val state by viewModel.connectionState.collectAsState()
    val devices by viewModel.devices.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearError runs only
    // after the message has gone. A different error value cancels this effect and starts it again
    // with the new text.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = scanTitleContent,
                actions = {
                    ThemeToggleButton()
                    IconButton(onClick = onOpenHelp, content = scanHelpIconContent)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order matters. With hasPermission false and permissionDenied true, the
            // settings prompt wins over the grant prompt, and Bluetooth is checked only once
            // permissions are in.
            when {
                !hasPermission && permissionDenied -> ScanPrompt(
                    title = stringResource(R.string.perm_denied_title),
                    body = stringResource(R.string.perm_denied_body) + "\n\n" +
                        stringResource(R.string.perm_denied_hint),
                    button = permOpenSettingsButtonContent,
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                        )
                    },
                )
                !hasPermission -> ScanPrompt(
                    title = stringResource(R.string.perm_title),
                    body = stringResource(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) R.string.perm_body
                        else R.string.perm_body_location
                    ),
                    button = permGrantButtonContent,
                    onClick = { permissionLauncher.launch(scanPermissions) },
                )
                !btEnabled -> ScanPrompt(
                    title = stringResource(R.string.bt_off_title),
                    body = stringResource(R.string.bt_off_body),
                    button = btEnableButtonContent,
                    onClick = { enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
                )
                else -> {
                    // While the state is SCANNING, the spinner replaces the Scan button, so this
                    // screen offers no way to restart a search mid-scan.
                    val scanning = state == ConnectionState.SCANNING
                    if (scanning) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text(stringResource(R.string.scan_searching), modifier = Modifier.padding(start = 12.dp))
                        }
                    } else {
                        Button(onClick = { viewModel.startScan() }) { Text(stringResource(R.string.scan_start)) }
                    }
                    // Both branches take weight(1f), so the privacy link below stays at the bottom
                    // of the Column.
                    if (devices.isEmpty()) {
                        Text(
                            text = stringResource(if (scanning) R.string.scan_empty_searching else R.string.scan_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).padding(top = 32.dp),
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Rows are keyed by address, so a device keeps its row identity as the
                            // scan adds or reorders entries.
                            items(devices, key = { it.address }) { device ->
                                DeviceItem(device) {
                                    // The connection is requested before navigating, so the next
                                    // screen opens with the connection already under way.
                                    viewModel.connectDevice(device.address)
                                    onDeviceSelected(device.address)
                                }
                            }
                        }
                    }
                }
            }
            // This sits outside the when, so the privacy link is shown in every state, including
            // the prompts.
            TextButton(
                onClick = { showPolicy = true },
                content = scanPrivacyLinkContent,
            )
        }
    }
    // The dialog is drawn over the Scaffold, and dismissing it resets the flag. Because showPolicy
    // uses plain remember, an open dialog does not survive activity recreation.
    if (showPolicy) PrivacyPolicyDialog(onDismiss = { showPolicy = false })
}

/** Permission and Bluetooth-off states: a title, an explanation and one action. */
@Composable
private fun ScanPrompt(title: String, body: String, button: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    // ScanPrompt adds no layout of its own, so its three children land directly in ScanScreen's
    // Column and take its centering and 12.dp spacing.
    Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 32.dp))
    Text(body, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Button(onClick = onClick, content = button)
}

@Composable
private fun DeviceItem(device: ScannedDevice, onClick: () -> Unit) {
    // The whole card is the click target, and each device carries its own onClick from ScanScreen.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // This is a fixed 44.dp circle filled with primaryContainer, and scanDeviceIconContent
            // centers its icon inside it.
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
            ) { scanDeviceIconContent() }
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(device.name, style = MaterialTheme.typography.titleMedium)
                Text(device.address, style = MaterialTheme.typography.bodySmall)
                // The rssi value is formatted into the scan_signal_strength string resource as its
                // argument.
                Text(
                    stringResource(R.string.scan_signal_strength, device.rssi),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
