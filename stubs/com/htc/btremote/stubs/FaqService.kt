// STAND-IN for the FAQ chat and feedback endpoints: the chat answers from the app's own FAQ asset
// by token overlap; the feedback endpoint records each feedback as a line.
package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

object FaqService {
    /** The app's FAQ asset (paths are relative to the project root, the working directory). */
    val faqFile: File get() = File("src/main/assets/faq.json")
    /** Where each feedback line is appended. */
    val feedbackFile: File get() = File(System.getProperty("btremote.feedbackLog", "target/feedback.log"))

    private val STOP = setOf("the", "and", "how", "what", "does", "can", "you", "your", "for", "with", "this",
        "that", "are", "why", "when", "use", "get", "app")
    private val NO_MATCH = mapOf(
        "en" to "Sorry, no FAQ entry matches your question. Try other words, or browse the FAQ tab.",
        "zh" to "抱歉，常见问题中没有与你的问题相符的条目。请换个说法，或浏览常见问题页。",
    )

    private class Entry(val question: String, val answer: String)

    /** Latin words (a plural "s" dropped) and Chinese character pairs. */
    private fun tokens(text: String): Set<String> {
        val t = text.lowercase()
        val words = Regex("[a-z0-9]+").findAll(t).map { it.value }
            .filter { it.length > 2 && it !in STOP }.map { if (it.length > 3) it.removeSuffix("s") else it }
        val han = Regex("\\p{IsHan}+").findAll(t).flatMap { m -> m.value.windowed(2).ifEmpty { listOf(m.value) } }
        return (words + han).toSet()
    }

    private fun JSONObject.text(lang: String): String = optString(lang).ifEmpty { optString("en") }

    private fun entries(lang: String): List<Entry> {
        val cats = JSONObject(faqFile.readText()).getJSONArray("categories")
        return (0 until cats.length()).flatMap { i ->
            val items = cats.getJSONObject(i).getJSONArray("items")
            (0 until items.length()).map { j ->
                val o = items.getJSONObject(j)
                Entry(o.getJSONObject("question").text(lang), o.getJSONObject("answer").text(lang))
            }
        }
    }

    /** The answer for [question]: the best matching entry's answer, and the next one when it scores close. */
    fun answer(question: String, lang: String): String {
        val q = tokens(question)
        val ranked = entries(lang)
            .map { e -> e to 2 * (q intersect tokens(e.question)).size + (q intersect tokens(e.answer)).size }
            .filter { it.second > 0 }.sortedByDescending { it.second }
        val best = ranked.firstOrNull() ?: return NO_MATCH[lang] ?: NO_MATCH.getValue("en")
        val next = ranked.getOrNull(1)?.takeIf { it.second * 2 >= best.second }
        return best.first.answer + (next?.let { "\n\n${it.first.question}\n${it.first.answer}" } ?: "")
    }

    fun chat(ex: HttpExchange) {
        val req = JSONObject(LocalServer.body(ex))
        val question = req.getString("question")
        val lang = req.optString("language", "en")
        LocalServer.log("faq-chat [$lang] \"$question\" (history ${req.optJSONArray("history")?.length() ?: 0})")
        LocalServer.respond(ex, 200, JSONObject().put("answer", answer(question, lang)).toString())
    }

    fun feedback(ex: HttpExchange) {
        val line = "feedback " + JSONObject(LocalServer.body(ex)).toString()
        LocalServer.log(line)
        feedbackFile.absoluteFile.parentFile.mkdirs()
        feedbackFile.appendText(line + "\n")
        LocalServer.respond(ex, 200, """{"ok":true}""")
    }
}
