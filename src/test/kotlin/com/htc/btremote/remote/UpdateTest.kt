/*
 * Tests the app update flow both through the UI and by calling UpdateManager directly. Through the
 * UI, the remote screen's update icon opens a dialog fed by the local server's release answer,
 * then downloads, checks the MD5 and starts the installer intent. The direct tests run
 * checkUpdate, downloadApk and verifyMd5 against a one-route HTTP server whose status and body
 * each case sets. The app finds its server through the system property
 * ApiEndpoint.PROXY_BASE_PROPERTY. System properties outlive a test, so tearDown clears it along
 * with "btremote.update.damagedApk".
 */
package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.common.ApiEndpoint
import com.htc.btremote.remote.update.UpdateManager
import com.htc.btremote.stubs.FakeProjector
import com.htc.btremote.stubs.LocalServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    // A StandardTestDispatcher resumes the dialog's effects on the main thread, as on a device; the default
    // unconfined one resumes them on the IO thread, where a result racing the dialog's first composition is lost.
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * A getter, so the context is fetched on each use and cast to the app's RemoteApp class.
     */
    private val app get() = ApplicationProvider.getApplicationContext<RemoteApp>()
    /**
     * Serves the release answer and the APK file the dialog tests fetch.
     */
    private val server = LocalServer().start()
    private var sc: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        sc?.close()
        server.stop()
        // Without this, a later test would inherit the proxy base or the damaged-APK switch.
        listOf(ApiEndpoint.PROXY_BASE_PROPERTY, "btremote.update.damagedApk").forEach { System.clearProperty(it) }
    }

    /** Starts the app, which connects to the one projector, and taps the remote screen's update icon. */
    private fun showDialog() {
        // Set before launch so the app's update check reaches the local server.
        System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, server.baseUrl)
        // commit() stores the flag synchronously, before the activity reads it at launch.
        app.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        FakeProjector.install(app)
        sc = ActivityScenario.launch(MainActivity::class.java)
        val update = app.getString(R.string.check_update)
        // Each poll advances the main looper a second, so connection and navigation can reach the
        // remote screen; it gives up after 10 seconds.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.onAllNodesWithContentDescription(update).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription(update).performClick()
    }

    /**
     * Exact text match, unlike the changelog check below, which looks for a substring.
     */
    private fun waitForText(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun newVersionDownloadsVerifiesAndStartsInstaller() {
        showDialog()
        // The title must name the version the local server offers, "v3.1.0".
        waitForText(app.getString(R.string.update_new_version, "v3.1.0"))
        // The changelog text is part of a longer node, hence the substring match.
        rule.onNodeWithText("Faster reconnect", substring = true).assertExists()
        rule.onNodeWithText(app.getString(R.string.update_download)).performClick()
        // The dialog offers install only after the download finishes; the MD5 mismatch test shows
        // a failed check ends in the verify-failed message instead.
        waitForText(app.getString(R.string.update_install))
        rule.onNodeWithText(app.getString(R.string.update_install)).performClick()
        rule.waitForIdle()

        // The shadow application records the intent the install button started.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file is handed out through a content URI with read permission granted, not as a file
        // path.
        assertEquals("content://com.lumina.go.fileprovider/updates/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file must match the served APK byte for byte.
        assertTrue(File(app.cacheDir, "update.apk").readBytes()
            .contentEquals(File(LocalServer.dataDir, "btremote-v3.1.0.apk").readBytes()))
    }

    @Test
    fun md5MismatchShowsVerifyFailedAndDeletesTheFile() {
        // Set before showDialog, so the local server is already switched when the dialog fetches
        // the release and file.
        System.setProperty("btremote.update.damagedApk", "true")
        showDialog()
        waitForText(app.getString(R.string.update_download))
        rule.onNodeWithText(app.getString(R.string.update_download)).performClick()
        waitForText(app.getString(R.string.update_verify_failed))
        // A failed check must leave no update.apk in the cache.
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    /** A one-route server whose answer each case sets. */
    private var status = 200
    /**
     * Read at request time, so a case can change status and body between calls on the same running
     * server.
     */
    private var body = ByteArray(0)
    /**
     * Path "/" catches every request; the server is stopped in finally, so it stops even when an
     * assertion in block fails.
     */
    private fun answering(block: (String) -> Unit) {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex -> ex.sendResponseHeaders(status, body.size.toLong()); ex.responseBody.write(body); ex.close() }
        http.start()
        try { block("http://127.0.0.1:${http.address.port}") } finally { http.stop(0) }
    }

    /**
     * Sets the next answer's status and body together.
     */
    private fun answer(s: Int, json: String) { status = s; body = json.toByteArray() }

    @Test
    fun checkUpdateReturnsOnlyNewerReleasesAndFailsOnBadAnswers() = answering { base ->
        System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, base)
        // The release fields without versionCode, so each case can prepend the code it needs.
        val release = """"versionName":"v3.1.0","changelog":"c","apkUrl":"$base/a.apk","md5":"ab""""
        answer(200, """{"versionCode":73,$release}""")
        // versionCode 73 gives success with null, meaning no newer release: the installed app's
        // own code is at least 73.
        assertNull(runBlocking { UpdateManager.checkUpdate(app) }.getOrThrow())

        // Three bad answers: a server error carrying an otherwise newer release, a non-JSON body,
        // and JSON with no release fields. Each must give a failure rather than null.
        for ((s, json) in listOf(500 to """{"versionCode":74,$release}""", 200 to "<html>", 200 to """{"versionCode":74}""")) {
            answer(s, json)
            assertTrue(json, runBlocking { UpdateManager.checkUpdate(app) }.isFailure)
        }
        // Nothing answers on loopback port 1, so the connection fails and checkUpdate must report
        // a failure.
        System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, "http://127.0.0.1:1")
        assertTrue(runBlocking { UpdateManager.checkUpdate(app) }.isFailure)
    }

    @Test
    fun downloadReportsProgressToHundredAndMd5IgnoresCase() = answering { base ->
        status = 200
        // it.toByte() wraps, so the bytes repeat 0 to 255; index 256 is 0 again.
        body = ByteArray(100_000) { it.toByte() }
        val progress = mutableListOf<Int>()
        // Every progress value reported is appended, in order.
        val file = runBlocking { UpdateManager.downloadApk(app, "$base/a.apk") { progress += it } }.getOrThrow()
        assertTrue(file.readBytes().contentEquals(body))
        assertEquals(100, progress.last())
        // Comparing with the sorted copy checks progress never goes down; repeated values are
        // allowed.
        assertEquals(progress.sorted(), progress)
        // The expected MD5 is written in upper case, so verifyMd5 must ignore case to accept it.
        assertTrue(runBlocking { UpdateManager.verifyMd5(file, "7007D9BA10B9A5E64A9F92DF87E94A06") })

        // The same route now answers 404, and downloadApk must return a failure instead of a file.
        status = 404
        assertTrue(runBlocking { UpdateManager.downloadApk(app, "$base/a.apk") {} }.isFailure)
    }
}
