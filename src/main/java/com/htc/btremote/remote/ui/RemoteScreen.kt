package com.htc.btremote.remote.ui

import android.content.res.Configuration
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.btremote.common.ConnectionState
import com.htc.btremote.common.DeviceProfile
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.remote.BuildConfig
import com.htc.btremote.remote.R
import com.htc.btremote.remote.ui.theme.LocalThemeState
import com.htc.btremote.remote.viewmodel.RemoteViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A held repeatable key first repeats after this delay, then once per interval. */
private const val REPEAT_DELAY = 400L
private const val REPEAT_INTERVAL = 100L
private val STATUS_GREEN = Color(0xFF4CAF50)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteScreen(address: String, onBack: () -> Unit, onOpenHelp: () -> Unit, viewModel: RemoteViewModel) {
    val themeState = LocalThemeState.current
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val s = RemoteStyle(themeState.isDark, isLandscape)
    val state by viewModel.connectionState.collectAsState()
    val profile by viewModel.deviceProfile.collectAsState()
    var tab by rememberSaveable { mutableStateOf(TabPage.REMOTE) }
    var showUpdate by remember { mutableStateOf(false) }
    // Null while the streaming search is closed; otherwise the words it opens with.
    var streamingQuery by remember { mutableStateOf<String?>(null) }
    var linkSeen by remember { mutableStateOf(false) }

    // The scan screen has already called connectDevice; connect here only when nothing is under
    // way (e.g. the screen was restored without a link).
    LaunchedEffect(address) {
        if (viewModel.connectionState.value == ConnectionState.DISCONNECTED) viewModel.connectDevice(address)
    }
    // The link ending (after it was up or being made) returns to the scan screen.
    LaunchedEffect(state) {
        if (state != ConnectionState.DISCONNECTED) linkSeen = true else if (linkSeen) onBack()
    }
    // Back (the system's and the top bar's) and Disconnect end the link, so the scan screen stays
    // disconnected.
    val leave = { viewModel.disconnect(); onBack() }
    BackHandler(onBack = leave)

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = leave) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.help_title_back))
                    }
                },
                title = { StatusPill(state, s) },
                actions = {
                    ThemeToggleButton()
                    IconButton(onClick = onOpenHelp) {
                        Icon(Icons.Outlined.HelpOutline, stringResource(R.string.help_center_title))
                    }
                    if (BuildConfig.SELF_UPDATE_ENABLED) {
                        IconButton(onClick = { showUpdate = true }) {
                            Icon(Icons.Filled.SystemUpdate, stringResource(R.string.check_update))
                        }
                    }
                    IconButton(onClick = leave) {
                        Icon(Icons.Filled.LinkOff, stringResource(R.string.disconnect))
                    }
                },
            )
        },
        bottomBar = {
            // NavigationBar's surface, with items that share the whole width: its own items and gaps
            // leave six labels too little room at 320 dp.
            Surface(color = NavigationBarDefaults.containerColor, tonalElevation = NavigationBarDefaults.Elevation) {
                Row(Modifier.fillMaxWidth().windowInsetsPadding(NavigationBarDefaults.windowInsets).selectableGroup()) {
                    TabPage.entries.forEach { page ->
                        val color = if (tab == page) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        Column(
                            Modifier.weight(1f).selectable(tab == page, role = Role.Tab) { tab = page }.padding(vertical = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(tabIcon(page), null, tint = color)
                            Text(stringResource(tabTitle(page)), color = color, fontSize = 11.sp, letterSpacing = 0.sp, maxLines = 1)
                        }
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    TabPage.REMOTE -> RemoteTab(
                        s, profile, viewModel::sendCommand,
                        onStreaming = { streamingQuery = "" },
                    )
                    TabPage.KEYBOARD -> KeyboardTab(onCommand = viewModel::sendCommand, onText = viewModel::sendText)
                    TabPage.TOUCHPAD -> TouchpadTab(
                        onMouseMove = viewModel::sendMouseMove,
                        onMouseClick = viewModel::sendMouseClick,
                        onMouseRightClick = viewModel::sendMouseRightClick,
                        onMouseScroll = viewModel::sendMouseScroll,
                        onHScroll = viewModel::sendMouseHScroll,
                        onMouseDown = viewModel::sendMouseDown,
                        onMouseUp = viewModel::sendMouseUp,
                    )
                    TabPage.AIRMOUSE -> AirMouseTab(
                        onMouseMove = viewModel::sendMouseMove,
                        onMouseClick = viewModel::sendMouseClick,
                        onMouseDown = viewModel::sendMouseDown,
                        onMouseUp = viewModel::sendMouseUp,
                        onCommand = viewModel::sendCommand,
                    )
                    TabPage.VOICE -> VoiceTab(
                        onCommand = viewModel::sendCommand,
                        onCommandMeta = viewModel::sendCommandMeta,
                        onText = viewModel::sendText,
                        onSearchMovie = { streamingQuery = it },
                    )
                    TabPage.TEXT -> TextTab(onSendText = viewModel::sendText)
                }
            }
        }
    }

    if (showUpdate) UpdateDialog(onDismiss = { showUpdate = false })
    streamingQuery?.let { q ->
        StreamingSearchDialog(initialQuery = q, onDismiss = { streamingQuery = null }, onSendDeepLink = viewModel::sendDeepLink)
    }
}

private fun tabTitle(page: TabPage): Int = when (page) {
    TabPage.REMOTE -> R.string.tab_remote
    TabPage.KEYBOARD -> R.string.tab_keyboard
    TabPage.TOUCHPAD -> R.string.tab_touchpad
    TabPage.AIRMOUSE -> R.string.tab_airmouse
    TabPage.VOICE -> R.string.tab_voice
    TabPage.TEXT -> R.string.tab_text
}

/** The icons of the user guide's tab list; the mouse and the mic for the two it doesn't show. */
private fun tabIcon(page: TabPage): ImageVector = when (page) {
    TabPage.REMOTE -> Icons.Filled.SettingsRemote
    TabPage.KEYBOARD -> Icons.Filled.Keyboard
    TabPage.TOUCHPAD -> Icons.Filled.TouchApp
    TabPage.AIRMOUSE -> Icons.Filled.Mouse
    TabPage.VOICE -> Icons.Filled.Mic
    TabPage.TEXT -> Icons.AutoMirrored.Filled.Chat
}

@Composable
private fun StatusPill(state: ConnectionState, s: RemoteStyle) {
    val (text, color) = when (state) {
        ConnectionState.CONNECTED -> R.string.status_connected to STATUS_GREEN
        ConnectionState.RECONNECTING -> R.string.status_reconnecting to s.powerColor
        else -> R.string.status_connecting to s.accentBlue
    }
    // As the user guide's status chip: 11 sp on one line, ellipsized where it can't fit. The text
    // carries the colour: at 320 dp a dot beside it would leave "Connected" no room.
    Text(
        stringResource(text),
        Modifier.clip(CircleShape).background(s.btnBg).padding(horizontal = 4.dp, vertical = 6.dp),
        color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

// ---------------------------------------------------------------------------
// Remote tab
// ---------------------------------------------------------------------------

@Composable
private fun RemoteTab(
    s: RemoteStyle,
    profile: DeviceProfile,
    onCommand: (RemoteCommand) -> Unit,
    onStreaming: () -> Unit,
) {
    val okPressed = remember { mutableStateOf(false) }
    val view = LocalView.current

    @Composable
    fun Circle(desc: Int, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) =
        RemoteKey(stringResource(desc), s.btnBg, s.btnActive, Modifier.size(s.circleSize), CircleShape, onClick = onClick, content = content)

    @Composable
    fun IconCircle(desc: Int, cmd: RemoteCommand, icon: ImageVector, tint: Color = s.btnText) =
        Circle(desc, { onCommand(cmd) }) { Icon(icon, null, Modifier.size(s.iconSize), tint = tint) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = s.hPad, vertical = s.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(s.gap),
    ) {
        val rowArrangement = Arrangement.SpaceEvenly
        Row(Modifier.fillMaxWidth(), rowArrangement) {
            if (profile.hasPower) IconCircle(R.string.btn_power, RemoteCommand.POWER, Icons.Filled.PowerSettingsNew, s.powerColor)
            if (profile.hasInputSource) Circle(R.string.btn_input_source, { onCommand(RemoteCommand.INPUT_SOURCE) }) {
                InputSourceIcon(s.btnText, s.iconSize, s.iconSize)
            }
            if (profile.hasSettings) IconCircle(R.string.btn_settings, RemoteCommand.SETTINGS, Icons.Filled.Settings)
            IconCircle(R.string.btn_apps, RemoteCommand.APPS, Icons.Filled.Apps)
        }

        // D-pad: four repeatable arrow segments around the OK key.
        Box(Modifier.size(s.dpadSize).clip(CircleShape).background(s.dpadBg)) {
            val ring = (s.dpadSize - s.okSize) / 2
            listOf(
                Triple(Alignment.TopCenter, RemoteCommand.NAV_UP, R.string.btn_up),
                Triple(Alignment.BottomCenter, RemoteCommand.NAV_DOWN, R.string.btn_down),
                Triple(Alignment.CenterStart, RemoteCommand.NAV_LEFT, R.string.btn_left),
                Triple(Alignment.CenterEnd, RemoteCommand.NAV_RIGHT, R.string.btn_right),
            ).forEach { (align, cmd, desc) ->
                val vertical = cmd == RemoteCommand.NAV_UP || cmd == RemoteCommand.NAV_DOWN
                val icon = when (cmd) {
                    RemoteCommand.NAV_UP -> Icons.Filled.KeyboardArrowUp
                    RemoteCommand.NAV_DOWN -> Icons.Filled.KeyboardArrowDown
                    RemoteCommand.NAV_LEFT -> Icons.Filled.KeyboardArrowLeft
                    else -> Icons.Filled.KeyboardArrowRight
                }
                RemoteKey(
                    stringResource(desc), Color.Transparent, s.btnActive,
                    Modifier.align(align).size(if (vertical) s.okSize else ring, if (vertical) ring else s.okSize),
                    RoundedCornerShape(12.dp), repeat = true, onClick = { onCommand(cmd) },
                ) { Icon(icon, null, Modifier.size(s.iconSize + 8.dp), tint = s.btnText) }
            }
            val okDesc = stringResource(R.string.btn_ok)
            Box(
                Modifier.align(Alignment.Center).size(s.okSize).clip(CircleShape)
                    .background(if (okPressed.value) s.btnActive else s.dpadOkBg)
                    .semantics { contentDescription = okDesc }
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onPress = { handleDPadPress(okPressed, it) },
                            onTap = {
                                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                onCommand(RemoteCommand.NAV_OK)
                            },
                            onLongPress = {
                                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                onCommand(RemoteCommand.NAV_OK_LONG)
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) { Text(okDesc, color = s.btnText, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }

        Row(Modifier.fillMaxWidth(), rowArrangement) {
            IconCircle(R.string.btn_back, RemoteCommand.NAV_BACK, Icons.AutoMirrored.Filled.ArrowBack)
            IconCircle(R.string.btn_home, RemoteCommand.NAV_HOME, Icons.Filled.Home)
            IconCircle(R.string.btn_menu, RemoteCommand.NAV_MENU, Icons.Filled.Menu)
        }

        // Volume pill: down | mute | up, separated by thin lines.
        val pillKeys = listOfNotNull(
            if (profile.hasVolumeControl) Triple(R.string.btn_vol_down, RemoteCommand.VOL_DOWN, Icons.AutoMirrored.Filled.VolumeDown) else null,
            if (profile.hasMute) Triple(R.string.btn_mute, RemoteCommand.VOL_MUTE, Icons.AutoMirrored.Filled.VolumeOff) else null,
            if (profile.hasVolumeControl) Triple(R.string.btn_vol_up, RemoteCommand.VOL_UP, Icons.AutoMirrored.Filled.VolumeUp) else null,
        )
        if (pillKeys.isNotEmpty()) Row(
            Modifier.fillMaxWidth().height(s.pillHeight).clip(CircleShape).background(s.pillBg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            pillKeys.forEachIndexed { i, (desc, cmd, icon) ->
                if (i > 0) Box(Modifier.width(1.dp).fillMaxHeight(0.5f).background(s.pillSep))
                RemoteKey(
                    stringResource(desc), Color.Transparent, s.btnActive, Modifier.weight(1f).fillMaxHeight(),
                    RectangleShape, repeat = cmd != RemoteCommand.VOL_MUTE, onClick = { onCommand(cmd) },
                ) { Icon(icon, null, Modifier.size(s.iconSize), tint = s.pillIcon) }
            }
        }

        Row(Modifier.fillMaxWidth(), rowArrangement) {
            IconCircle(R.string.btn_screencast, RemoteCommand.SCREENCAST, Icons.Filled.Cast)
            Circle(R.string.btn_usb, { onCommand(RemoteCommand.USB) }) {
                Text("USB", color = s.btnText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            if (profile.hasFocus) {
                Circle(R.string.btn_focus_up, { onCommand(RemoteCommand.FOCUS_UP) }) { FocusIcon("+", s.btnText) }
                Circle(R.string.btn_focus_down, { onCommand(RemoteCommand.FOCUS_DOWN) }) { FocusIcon("\u2212", s.btnText) }
            }
            Circle(R.string.btn_voice, { onCommand(RemoteCommand.VOICE) }) {
                Icon(Icons.Filled.Mic, null, Modifier.size(s.iconSize), tint = s.accentBlue)
            }
        }

        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(s.gap)) {
            listOf(
                R.string.btn_netflix to RemoteCommand.NETFLIX,
                R.string.btn_youtube to RemoteCommand.YOUTUBE,
                R.string.btn_disney to RemoteCommand.DISNEY,
                R.string.btn_prime_video to RemoteCommand.PRIME_VIDEO,
            ).forEach { (desc, cmd) ->
                val label = stringResource(desc)
                RemoteKey(
                    label, s.btnBg, s.btnActive, Modifier.weight(1f).height(s.pillHeight),
                    RoundedCornerShape(12.dp), onClick = { onCommand(cmd) },
                ) { Text(label, color = s.btnText, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center) }
            }
        }

        // Streaming entry: opens the streaming search.
        val streamingTitle = stringResource(R.string.help_streaming_title)
        RemoteKey(
            streamingTitle, s.btnBg, s.btnActive, Modifier.fillMaxWidth().height(s.pillHeight),
            RoundedCornerShape(12.dp), onClick = onStreaming,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Movie, null, Modifier.size(s.iconSize), tint = s.menuActive)
                Text(streamingTitle, color = s.btnText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** A remote key: pressed look while held, a tap sends once, a held repeatable key repeats. */
@Composable
private fun RemoteKey(
    desc: String,
    bg: Color,
    pressedBg: Color,
    modifier: Modifier,
    shape: Shape,
    repeat: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier
            .clip(shape)
            .background(if (pressed) pressedBg else bg)
            .semantics { contentDescription = desc }
            .pointerInput(repeat) {
                detectTapGestures(
                    onPress = {
                        pressed = true
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        var job: Job? = null
                        try {
                            if (repeat) job = scope.launch {
                                delay(REPEAT_DELAY)
                                while (true) {
                                    onClick()
                                    delay(REPEAT_INTERVAL)
                                }
                            }
                            awaitRelease()
                        } finally {
                            job?.cancel()
                            pressed = false
                        }
                    },
                    onTap = { onClick() },
                )
            },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Input source glyph: a screen outline with an arrow entering it from the left. */
@Composable
internal fun InputSourceIcon(color: Color, width: Dp, height: Dp) {
    Canvas(Modifier.size(width, height)) {
        val w = size.width
        val h = size.height
        val stroke = 2.dp.toPx()
        drawRect(color, Offset(w * 0.35f, h * 0.1f), size.copy(w * 0.6f, h * 0.8f), style = Stroke(stroke))
        val tip = Offset(w * 0.7f, h / 2)
        drawLine(color, Offset(w * 0.05f, h / 2), tip, stroke, StrokeCap.Round)
        drawLine(color, tip, Offset(w * 0.52f, h * 0.3f), stroke, StrokeCap.Round)
        drawLine(color, tip, Offset(w * 0.52f, h * 0.7f), stroke, StrokeCap.Round)
    }
}

/** Focus glyph: the given sign inside a circle outline. */
@Composable
internal fun FocusIcon(text: String, color: Color) {
    Box(Modifier.size(24.dp).border(1.5.dp, color, CircleShape), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** The light/dark switch of the top bars. */
@Composable
internal fun ThemeToggleButton() {
    val themeState = LocalThemeState.current
    IconButton(onClick = { themeState.toggle() }) {
        Icon(
            if (themeState.isDark) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
            stringResource(R.string.toggle_theme),
        )
    }
}
