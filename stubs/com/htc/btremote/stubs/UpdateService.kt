package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange

// PLACEHOLDER: replaced by its issue
object UpdateService {
    fun check(ex: HttpExchange, baseUrl: String) = LocalServer.respond(ex, 501, "{}")
    fun file(ex: HttpExchange) = LocalServer.respond(ex, 501, "{}")
}
