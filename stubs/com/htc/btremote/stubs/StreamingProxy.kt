package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange

// PLACEHOLDER: replaced by its issue
object StreamingProxy {
    fun search(ex: HttpExchange) = LocalServer.respond(ex, 501, "{}")
}
