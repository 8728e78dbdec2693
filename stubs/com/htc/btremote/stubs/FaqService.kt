package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange

// PLACEHOLDER: replaced by its issue
object FaqService {
    fun chat(ex: HttpExchange) = LocalServer.respond(ex, 501, "{}")
    fun feedback(ex: HttpExchange) = LocalServer.respond(ex, 501, "{}")
}
