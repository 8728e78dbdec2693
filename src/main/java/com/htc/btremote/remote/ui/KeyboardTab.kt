/*
 * Draws an on-screen keyboard in Compose that sends typed characters as text and editing keys as
 * remote commands. KeyboardTab keeps the layout mode and a shift flag as state. It asks
 * getKeyboardRows for that mode's rows of KeyDef and sizes each key from the available width. It
 * then renders every key through KeyButton, whose press handling gives haptic feedback, a pressed
 * color, one onClick per tap and repeated onClick calls while a repeatable key is held. Mode keys
 * switch layouts through their targetMode and always clear shift.
 */
package com.htc.btremote.remote.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.KeyboardCapslock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.remote.ui.theme.LocalThemeState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Milliseconds a repeatable key must be held before auto-repeat starts. After that, onClick fires
 * every REPEAT_INTERVAL ms, so repeats land at about 400, 460, 520 ms and so on.
 */
private const val REPEAT_DELAY = 400L
private const val REPEAT_INTERVAL = 60L
/**
 * Fill for the shift key while shift is on; its glyph turns white to match.
 */
private val ACCENT_BLUE = Color(0xFF4285F4)

@Composable
fun KeyboardTab(
    onCommand: (RemoteCommand) -> Unit,
    onText: (String) -> Unit,
) {
    // Colors are chosen on every recomposition from isDark, and all keys share pressedBg.
    val themeState = LocalThemeState.current
    val bg = if (themeState.isDark) Color(0xFF1A1D21) else Color(0xFFD5D8DD)
    val letterKeyBg = if (themeState.isDark) Color(0xFF33373B) else Color.White
    val specialKeyBg = if (themeState.isDark) Color(0xFF2A2D31) else Color(0xFFC8CCD2)
    val letterFg = if (themeState.isDark) Color(0xFFE8EAED) else Color(0xFF202124)
    val specialFg = if (themeState.isDark) Color(0xFFC4C7CC) else Color(0xFF5F6368)
    val pressedBg = if (themeState.isDark) Color(0xFF42474D) else Color(0xFFC5C9D0)

    // Held with remember so they survive recomposition. Shift is cleared after one letter is typed
    // in LETTERS mode and on any mode switch.
    var mode by remember { mutableStateOf(KbMode.LETTERS) }
    var shift by remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.BottomCenter,
    ) {
        val hp = 3.dp // outer horizontal padding
        val gap = 6.dp
        // Standard key width from the 10-key top row.
        // Special keys = keyWidth × 1.7 (modeKey, shift, backspace, enter).
        // Space bar = remaining flex via weight(1f).
        val availW = maxWidth - hp * 2 - gap * 9
        // Nine gaps separate the ten top-row keys. Example: maxWidth 360dp gives availW = 360 - 6
        // - 54 = 300, keyWidth 30 and specialW 51.
        val keyWidth = availW / 10f
        val specialW = keyWidth * 1.7f
        val commaW   = keyWidth

        // Rebuilt on every recomposition from the current mode and shift, so letter labels change
        // case as soon as shift toggles.
        val rows = getKeyboardRows(mode, shift)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = hp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // With keyWidth 30 and gap 6, the asdf row gets (51 + 6) / 2 = 28.5dp on each side.
            // The other rows get hp, which adds to the Column's own horizontal padding.
            rows.forEachIndexed { rowIdx, rowKeys ->
                // Letter row 2 (asdf) is indented on both sides
                val rowPad = if (mode == KbMode.LETTERS && rowIdx == 1)
                    (specialW + gap) / 2f else hp

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = rowPad),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowKeys.forEach { key ->
                        val kBg = when {
                            key.action == "shift" && shift -> ACCENT_BLUE
                            key.action != "char" -> specialKeyBg
                            else -> letterKeyBg
                        }
                        val kFg = when {
                            key.action == "shift" && shift -> Color.White
                            key.action != "char" -> specialFg
                            else -> letterFg
                        }
                        // Keys with weight(1f) share whatever width the fixed-width keys leave. In
                        // the bottom row only space has a weight, so it takes all the remaining
                        // width.
                        val kMod = when {
                            key.action in setOf("mode","shift","backspace","enter") -> Modifier.width(specialW)
                            key.action == "comma" || key.action == "period"         -> Modifier.width(commaW)
                            else                                                     -> Modifier.weight(1f)
                        }
                        // Shift, mode and enter are left out, so holding them gives only the tap
                        // action.
                        val repeatable = key.action in setOf("char","backspace","space","comma","period")

                        // A char key sends key.value as text and drops shift only in LETTERS mode.
                        // Comma and period go out as text, while space, backspace and enter go out
                        // as RemoteCommand. A mode key with no targetMode falls back to LETTERS.
                        KeyButton(
                            key = key, bg = kBg, fg = kFg, pressedBg = pressedBg,
                            modifier = kMod, height = 48.dp, repeatable = repeatable,
                            onClick = {
                                when (key.action) {
                                    "char"    -> { onText(key.value); if (mode == KbMode.LETTERS && shift) shift = false }
                                    "space"   -> onCommand(RemoteCommand.KEY_SPACE)
                                    "comma"   -> onText(",")
                                    "period"  -> onText(".")
                                    "backspace" -> onCommand(RemoteCommand.KEY_DEL)
                                    "enter"   -> onCommand(RemoteCommand.KEY_ENTER)
                                    "shift"   -> shift = !shift
                                    "mode"    -> { mode = key.targetMode ?: KbMode.LETTERS; shift = false }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyButton(
    key: KeyDef,
    bg: Color, fg: Color, pressedBg: Color,
    modifier: Modifier,
    height: Dp,
    repeatable: Boolean = false,
    onClick: () -> Unit,
) {
    // The coroutine scope belongs to this composition, so a repeat job started from it ends when
    // the key leaves the composition.
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val isPressed = remember { mutableStateOf(false) }
    // Decides whether the label uses normal or medium weight.
    val isSingleChar = key.action in setOf("char","comma","period")

    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(6.dp))
            .background(if (isPressed.value) pressedBg else bg)
            .pointerInput(key, repeatable) {
                // Marks the key pressed and buzzes, then starts the repeat job if the key is
                // repeatable. It suspends in awaitRelease until the finger lifts or the gesture is
                // cancelled.
                detectTapGestures(
                    onPress = {
                        isPressed.value = true
                        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        var repeatJob: Job? = null
                        try {
                            // Auto-repeat while held, after an initial delay
                            if (repeatable) repeatJob = scope.launch {
                                // If the key is released before this delay ends, the finally block
                                // cancels the job and the key gives no repeat, only onTap.
                                delay(REPEAT_DELAY)
                                // Only cancellation from the finally block ends this loop.
                                while (true) {
                                    onClick()
                                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                    delay(REPEAT_INTERVAL)
                                }
                            }
                            awaitRelease()
                        } finally {
                            // Runs on release and on cancellation alike, so neither the repeat
                            // loop nor the pressed color can outlive the press.
                            repeatJob?.cancel()
                            isPressed.value = false
                        }
                    },
                    onTap = { onClick() }
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Shift, Delete and Enter carry icons, and their label doubles as the content description.
        if (key.icon != null) {
            Icon(
                imageVector = key.icon, contentDescription = key.label, tint = fg,
                modifier = Modifier.size(20.dp)
            )
        } else {
            Text(
                text = key.label, color = fg,
                fontSize = when (key.action) { "char","comma","period" -> 22.sp; "space" -> 14.sp; else -> 15.sp },
                fontWeight = if (isSingleChar) FontWeight.Normal else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * Each mode yields four rows. Two rows of character keys come first. The third row is a mode or
 * shift key, character keys and Delete. The fourth row is a mode key, comma, space, period and
 * Enter.
 */
private fun getKeyboardRows(mode: KbMode, shift: Boolean): List<List<KeyDef>> {
    // Applies shift to a letter, and the same cased string becomes both label and value.
    val ch  = { c: Char -> if (shift) c.toString().uppercase() else c.toString().lowercase() }
    // Builds a char key whose label and value are the same string; shift has no effect on these
    // keys.
    fun k(c: String) = KeyDef(c, "char", c)

    return when (mode) {
        // Only this layout has a shift key and applies case to its keys.
        KbMode.LETTERS -> listOf(
            "qwertyuiop".map { KeyDef(ch(it), "char", ch(it)) },
            "asdfghjkl".map  { KeyDef(ch(it), "char", ch(it)) },
            listOf(
                KeyDef("Shift", "shift",   icon = Icons.Default.KeyboardCapslock),
                *"zxcvbnm".map { KeyDef(ch(it), "char", ch(it)) }.toTypedArray(),
                KeyDef("Delete", "backspace", icon = Icons.AutoMirrored.Filled.Backspace),
            ),
            listOf(KeyDef("?123","mode",targetMode=KbMode.SYMBOLS), KeyDef(",","comma"), KeyDef("space","space"), KeyDef(".","period"), KeyDef("Enter","enter",icon=Icons.AutoMirrored.Filled.KeyboardReturn)),
        )
        // The third row's mode key leads to SYMBOLS2, and the bottom row's ABC key returns to
        // LETTERS.
        KbMode.SYMBOLS -> listOf(
            "1234567890".map{k(it.toString())}, "@#\$_&-+()/".map{k(it.toString())},
            listOf(KeyDef("=\\<","mode",targetMode=KbMode.SYMBOLS2), *"*\"':;!?".map{k(it.toString())}.toTypedArray(), KeyDef("Delete","backspace",icon=Icons.AutoMirrored.Filled.Backspace)),
            listOf(KeyDef("ABC","mode",targetMode=KbMode.LETTERS), KeyDef(",","comma"), KeyDef("space","space"), KeyDef(".","period"), KeyDef("Enter","enter",icon=Icons.AutoMirrored.Filled.KeyboardReturn)),
        )
        // The third row's ?123 key goes back to SYMBOLS.
        KbMode.SYMBOLS2 -> listOf(
            "~`|·√π÷×¶\u2206".map{k(it.toString())}, "£€¥^°={}\\%".map{k(it.toString())},
            listOf(KeyDef("?123","mode",targetMode=KbMode.SYMBOLS), *"©®™✓[]<>".map{k(it.toString())}.toTypedArray(), KeyDef("Delete","backspace",icon=Icons.AutoMirrored.Filled.Backspace)),
            listOf(KeyDef("ABC","mode",targetMode=KbMode.LETTERS), KeyDef(",","comma"), KeyDef("space","space"), KeyDef(".","period"), KeyDef("Enter","enter",icon=Icons.AutoMirrored.Filled.KeyboardReturn)),
        )
    }
}

private enum class KbMode { LETTERS, SYMBOLS, SYMBOLS2 }

/**
 * KeyboardTab chooses both the click behavior and the styling by comparing action against fixed
 * strings. value is read only for char keys, and targetMode is read only for mode keys.
 */
private data class KeyDef(
    val label: String,
    val action: String,
    val value: String = "",
    val icon: ImageVector? = null,
    val targetMode: KbMode? = null,
)
