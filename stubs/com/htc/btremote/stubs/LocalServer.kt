// STAND-IN: the servers behind ApiEndpoint can't be had; this is one small local HTTP server
// (the JDK's own) on 127.0.0.1 that does their work: the streaming proxy search, the FAQ chat,
// the FAQ feedback record and the app update endpoint. Point the app at it with the system
// property ApiEndpoint.PROXY_BASE_PROPERTY = baseUrl.
package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class LocalServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/search") { ex -> guard(ex) { StreamingProxy.search(ex) } }
        server.createContext("/api/faq-chat") { ex -> guard(ex) { FaqService.chat(ex) } }
        server.createContext("/api/faq-feedback") { ex -> guard(ex) { FaqService.feedback(ex) } }
        server.createContext("/api/app-update") { ex -> guard(ex) { UpdateService.check(ex, baseUrl) } }
        server.createContext("/files/") { ex -> guard(ex) { UpdateService.file(ex) } }
    }

    fun start(): LocalServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun guard(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            log("error ${ex.requestURI}: $e")
            respond(ex, 500, """{"error":"${e.javaClass.simpleName}"}""")
        } finally {
            ex.close()
        }
    }

    companion object {
        /** The stand-ins' data files (catalogue, release, APK); the working directory is the project root. */
        val dataDir: File = File("stubs/data")

        fun log(line: String) = println("server: $line")

        fun query(ex: HttpExchange): Map<String, String> =
            (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

        fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

        fun respond(ex: HttpExchange, status: Int, body: String, type: String = "application/json") =
            respond(ex, status, body.toByteArray(), type)

        fun respond(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
            ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}
