// STAND-IN for the update endpoint: describes the release in data/release.json (version code and
// name, changelog, APK file name) and serves that APK with the MD5 computed from it.
// Settings (JVM system properties): btremote.update.damagedApk=true serves a damaged copy of the APK
// (one byte changed) while the answer keeps the real file's MD5, so the app's check finds a true
// mismatch; btremote.update.none=true answers the caller's own version code (no newer version).
package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object UpdateService {
    fun check(ex: HttpExchange, baseUrl: String) {
        val q = LocalServer.query(ex)
        LocalServer.log("app-update package=${q["package"]} flavor=${q["flavor"]} versionCode=${q["versionCode"]}")
        val release = JSONObject(File(LocalServer.dataDir, "release.json").readText())
        val apk = release.getString("apk")
        val md5 = MessageDigest.getInstance("MD5").digest(File(LocalServer.dataDir, apk).readBytes())
            .joinToString("") { "%02x".format(it) }
        val versionCode = if (System.getProperty("btremote.update.none") == "true") q["versionCode"]!!.toInt()
        else release.getInt("versionCode")
        val answer = JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", release.getString("versionName"))
            .put("changelog", release.getString("changelog"))
            .put("apkUrl", "$baseUrl/files/$apk")
            .put("md5", md5)
        LocalServer.log("app-update -> versionCode=$versionCode md5=$md5")
        LocalServer.respond(ex, 200, answer.toString())
    }

    fun file(ex: HttpExchange) {
        val file = File(LocalServer.dataDir, ex.requestURI.path.substringAfterLast('/'))
        val damaged = System.getProperty("btremote.update.damagedApk") == "true"
        LocalServer.log("file ${file.name} exists=${file.isFile} damaged=$damaged")
        if (file.isFile) LocalServer.respond(ex, 200, file.readBytes().also { if (damaged) it[0] = it[0].inc() },
            "application/vnd.android.package-archive")
        else LocalServer.respond(ex, 404, """{"error":"not found"}""")
    }
}
