// HOST: starts the app in Robolectric (the Android stand-in) as Android would, RemoteApp then
// MainActivity, with the stand-ins of stubs/ running, and runs a small command script against the
// screen. Not a test: surefire does not pick it up. See the README for the commands.
package com.htc.btremote.host

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runEmptyComposeUiTest
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.core.app.ApplicationProvider
import com.htc.btremote.common.BleConstants
import com.htc.btremote.remote.MainActivity
import com.htc.btremote.stubs.FakeProjector
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Runs AppHost inside Robolectric; the local server runs here, outside the sandbox. */
object HostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val script = args.joinToString(" ").ifBlank { "-" }
        System.setProperty("host.script", if (script == "-") System.`in`.bufferedReader().readText() else script)
        if (System.getProperty("host.server") != "off" && System.getProperty(PROXY) == null) {
            val server = com.htc.btremote.stubs.LocalServer().start()
            System.setProperty(PROXY, server.baseUrl)
            println("host: local server at ${server.baseUrl}")
        }
        val result = JUnitCore().run(Request.method(AppHost::class.java, "run"))
        result.failures.forEach { println("host: FAILED ${it.trace}") }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    private const val PROXY = com.htc.btremote.common.ApiEndpoint.PROXY_BASE_PROPERTY
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class AppHost {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var projectors = listOf<FakeProjector>()
    private var held: SemanticsNodeInteraction? = null
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun run() = runEmptyComposeUiTest {
        if (System.getProperty("host.projector") != "off") {
            val profile = System.getProperty("host.profile", "s950-1")
            val count = System.getProperty("host.projectors", "1").toInt()
            // Several: each has its own name and address, and its printed lines name it.
            projectors = if (count == 1) listOf(FakeProjector.install(app, profile)) else (1..count).map { i ->
                val name = "${BleConstants.DEVICE_NAME_PREFIX}_$i"
                FakeProjector.install(app, profile, name, "AA:BB:CC:DD:EE:%02X".format(i)).apply { label = "projector $name" }
            }
        }
        if (System.getProperty("host.bluetooth") == "off") shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF)
        if (System.getProperty("host.permissions") != "ask") {
            shadowOf(app).grantPermissions(*PERMISSIONS)
        }
        if (System.getProperty("host.speech") != "off") {
            val ri = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "host.speech"; name = "Recognizer" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ri)
        }
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        RuntimeEnvironment.setQualifiers(System.getProperty("host.screen", "h780dp-xhdpi"))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle(500)
        val commands = System.getProperty("host.script", "").split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        for (line in commands) {
            println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "shot" -> shot(arg.ifBlank { "target/host/screen.png" })
                    "texts" -> texts()
                    "tap" -> touch(arg) { click(it) }
                    "tap2" -> touch(arg) { at -> fingers(2, at).forEachIndexed { i, f -> down(i, f) }; up(0); up(1) }
                    "longpress" -> touch(arg) { longClick(it) }
                    "press" -> held = touch(arg) { down(it) }
                    "release" -> held?.performTouchInput { up() }.also { held = null }
                    "hold" -> arg.substringAfterLast(' ').toLong().let { ms ->
                        val n = touch(arg.substringBeforeLast(' ')) { down(it) }
                        mainClock.advanceTimeBy(ms)
                        n.performTouchInput { up() }
                    }
                    "type" -> onAllNodes(hasSetTextAction()).onLast().run { performTextClearance(); performTextInput(arg) }
                    "drag", "drag2" -> arg.split(' ').let { p ->
                        val step = Offset(p[p.size - 2].toFloat() / 10, p.last().toFloat() / 10)
                        touch(p.dropLast(2).joinToString(" ")) { at ->
                            val fingers = fingers(if (cmd == "drag2") 2 else 1, at)
                            fingers.forEachIndexed { i, f -> down(i, f) }
                            repeat(10) { fingers.indices.forEach { i -> updatePointerBy(i, step) }; move() }
                            fingers.indices.forEach { up(it) }
                        }
                    }
                    "slide" -> onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst().run {
                        // A finger on the track: its values run from half a thumb (4 dp) in from each end of
                        // the slider's content box, which lies inside the node's wider touch bounds.
                        val node = fetchSemanticsNode()
                        val range = node.config[SemanticsProperties.ProgressBarRangeInfo].range
                        val f = ((arg.toFloat() - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
                        val track = node.layoutInfo.coordinates
                        val left = track.positionInRoot().x - node.boundsInRoot.left
                        performTouchInput { click(Offset(left + 2.dp.toPx() + f * (track.size.width - 4.dp.toPx()), centerY)) }
                    }
                    "back" -> Espresso.pressBackUnconditionally()
                    "restart" -> {
                        scenario.close()
                        scenario = ActivityScenario.launch(MainActivity::class.java)
                    }
                    "allow", "deny" -> answer(cmd == "allow")
                    "say" -> say(arg)
                    "tilt" -> arg.split(' ').map { it.toFloat() }.let { v ->
                        val sm = sensors()
                        val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!!
                        repeat(10) {
                            mainClock.advanceTimeBy(16)
                            shadowOf(sm).sendSensorEventToListeners(
                                SensorEventBuilder.newBuilder().setSensor(gyro).setValues(v.toFloatArray())
                                    .setTimestamp(System.nanoTime()).build()
                            )
                        }
                    }
                    "drop" -> projectors.forEach { it.dropConnection() }
                    "bluetooth" -> bluetooth(arg == "on")
                    "wait" -> settle(arg.toLong())
                    "quit" -> break
                    else -> println("host: unknown command '$cmd'")
                }
            } catch (e: Throwable) {
                println("host: '$line' failed: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            settle(300)
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("host: started $it ${it.extras ?: ""}") }
            if (runCatching { currentActivity().isFinishing }.getOrDefault(true)) {
                println("host: activity finished")
                break
            }
        }
        scenario.close()
    }

    /** Lets posted work, delays (Bluetooth, timers) and network calls run. */
    private fun ComposeUiTest.settle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step / 4)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        waitForIdle()
    }

    /** Runs [gesture] at TEXT's node centre, or at "@X,Y" (pixels of a `shot` screenshot) in the window on top. */
    private fun ComposeUiTest.touch(text: String, gesture: TouchInjectionScope.(Offset) -> Unit): SemanticsNodeInteraction {
        if (!text.startsWith("@")) return node(text).apply { performTouchInput { gesture(center) } }
        val (x, y) = text.drop(1).split(',').map { it.trim().toFloat() }
        val anchor = onAllNodes(window()).onFirst()
        val node = anchor.fetchSemanticsNode()
        // `shot` draws each window centred on the activity's.
        val view = (node.root as ViewRootForTest).view.rootView
        val decor = currentActivity().window.decorView
        val origin = node.positionInWindow + Offset(((decor.width - view.width) / 2).coerceAtLeast(0).toFloat(),
            ((decor.height - view.height) / 2).coerceAtLeast(0).toFloat())
        return anchor.apply { performTouchInput { gesture(Offset(x, y) - origin) } }
    }

    /** [count] fingers side by side around [at], 20 dp apart. */
    private fun TouchInjectionScope.fingers(count: Int, at: Offset) =
        if (count == 1) listOf(at) else listOf(at - Offset(10.dp.toPx(), 0f), at + Offset(10.dp.toPx(), 0f))

    // An open dialog is the window on top: only its nodes can be touched.
    private fun ComposeUiTest.window() = if (onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()) isRoot() else isDialog()

    /** TEXT matches texts and descriptions, "(TEXT)" descriptions only. */
    private fun ComposeUiTest.node(text: String): SemanticsNodeInteraction {
        val window = window()
        val described = text.length > 2 && text.startsWith("(") && text.endsWith(")")
        val key = if (described) text.substring(1, text.length - 1) else text
        for (exact in listOf(true, false)) for (clickable in listOf(true, false)) {
            val description = hasContentDescription(key, substring = !exact, ignoreCase = !exact)
            val matcher = (if (described) description else hasText(key, substring = !exact, ignoreCase = !exact) or description) and
                (hasAnyAncestor(window) or window)
            // A clickable node holds its children's texts in the merged tree (a tab holds its label).
            val nodes = onAllNodes(if (clickable) matcher and hasClickAction() else matcher, useUnmergedTree = !clickable)
            if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes.onFirst()
        }
        error("no node with text or description '$text'")
    }

    private fun ComposeUiTest.texts() {
        val all = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { n ->
                    (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] ${it.text}") }.orEmpty() +
                        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
                }
        }
        println("screen: " + all.joinToString(" | "))
    }

    /** Draws the activity and every other window on it (dialogs are windows of their own). */
    private fun shot(path: String) {
        var bitmap: Bitmap? = null
        scenario.onActivity { activity ->
            val decor = activity.window.decorView
            bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { bmp ->
                val canvas = Canvas(bmp)
                windows().forEach { v ->
                    canvas.save()
                    canvas.translate(((decor.width - v.width) / 2).toFloat().coerceAtLeast(0f),
                        ((decor.height - v.height) / 2).toFloat().coerceAtLeast(0f))
                    v.draw(canvas)
                    canvas.restore()
                }
            }
        }
        File(path).absoluteFile.also { it.parentFile.mkdirs() }.outputStream().use {
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("host: screenshot $path")
    }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** Answers the system dialog the app opened last: a permission request or Bluetooth enable. */
    private fun answer(allow: Boolean) {
        val request = shadowOf(app).nextStartedActivityForResult ?: return println("host: no dialog open")
        val activity = currentActivity()
        val intent = request.intent
        when {
            intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                if (allow) bluetooth(true)
                shadowOf(activity).receiveResult(intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH ->
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
            else -> {
                val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: arrayOf()
                if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
            }
        }
        println("host: ${if (allow) "allowed" else "denied"} ${intent.action}")
    }

    /** Speaks to the in-app recognizer, or answers the system recognizer activity. */
    private fun say(phrase: String) {
        val pending = shadowOf(app).peekNextStartedActivityForResult()
        if (pending?.intent?.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH) {
            shadowOf(app).nextStartedActivityForResult
            shadowOf(currentActivity()).receiveResult(pending.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(phrase)))
            return
        }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return println("host: nothing is listening")
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
        shadowOf(recognizer).triggerOnPartialResults(results)
        shadowOf(recognizer).triggerOnResults(results)
    }

    private fun bluetooth(on: Boolean) {
        shadowOf(adapter()).setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    private fun adapter(): BluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun sensors() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun currentActivity(): Activity {
        var found: Activity? = null
        scenario.onActivity { found = it }
        return found!!
    }

    companion object {
        private val PERMISSIONS = arrayOf(
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.RECORD_AUDIO",
        )
    }
}
