// STAND-IN for the streaming proxy's search endpoint: matches the query against the titles of
// data/catalogue.json and answers the options of the requested region, in the shape that
// StreamingApi.parseProxyResponse reads.
package com.htc.btremote.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for the streaming proxy: `GET /search?q=…&region=…` matches q against the titles of
 * `catalogue.json` (case-insensitive substring) and answers `{ "results": [...] }` with each title's
 * streaming options for the region (none when the region has none).
 */
object StreamingProxy {
    fun search(ex: HttpExchange) {
        val params = LocalServer.query(ex)
        val q = params["q"].orEmpty().trim()
        val region = params["region"].orEmpty().lowercase()
        val titles = JSONObject(File(LocalServer.dataDir, "catalogue.json").readText()).getJSONArray("titles")
        val results = JSONArray()
        for (i in 0 until titles.length()) {
            val show = titles.getJSONObject(i)
            if (!show.getString("title").contains(q, ignoreCase = true)) continue
            show.put("streamingOptions", show.getJSONObject("streamingOptions").optJSONArray(region) ?: JSONArray())
            results.put(show)
        }
        LocalServer.log("search q=\"$q\" region=$region: ${results.length()} result(s)")
        LocalServer.respond(ex, 200, JSONObject().put("results", results).toString())
    }
}
