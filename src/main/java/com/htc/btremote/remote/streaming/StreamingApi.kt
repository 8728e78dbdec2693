package com.htc.btremote.remote.streaming

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streaming availability API.
 *
 * Calls the RapidAPI Streaming Availability endpoint directly from the
 * Android device, or goes through an optional proxy server.
 */
object StreamingApi {

    private const val TAG = "StreamingApi"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private const val RAPIDAPI_HOST = "streaming-availability.p.rapidapi.com"
    private const val RAPIDAPI_BASE = "https://streaming-availability.p.rapidapi.com"

    /**
     * RapidAPI key.
     * Empty string means direct streaming search is disabled.
     */
    var rapidApiKey: String = ""

    /**
     * Supported region codes for RapidAPI Streaming Availability.
     */
    private val SUPPORTED_COUNTRIES = setOf(
        "ae","ar","at","au","az","be","bg","br","ca","ch","cl","co","cy","cz",
        "de","dk","ec","ee","es","fi","fr","gb","gr","hk","hr","hu","id",
        "ie","il","in","is","it","jp","kr","lt","md","mk","mx","my",
        "nl","no","nz","pa","pe","ph","pl","pt","ro","rs","ru",
        "se","sg","si","sk","th","tr","ua","us","vn","za"
    )

    /** Map app locale codes to supported RapidAPI country codes. */
    private fun resolveCountry(locale: String): String {
        // Lowercased so "JP" matches "jp". Unsupported codes map to "us", and "cn" or "tw" map to
        // "hk", e.g. "TW" -> "hk".
        val code = locale.lowercase()
        return if (code in SUPPORTED_COUNTRIES) code
        else when (code) {
            "cn", "tw" -> "hk"
            else -> "us"
        }
    }

    /** Streaming services excluded from results. */
    private val SERVICE_BLOCKLIST = emptySet<String>()

    /**
     * Proxy base URL — if set, requests go through the remote proxy server
     * instead of calling RapidAPI directly. Format: "https://proxy.example"
     */
    var proxyBaseUrl: String = ""

    /**
     * Search for a title and return streaming shows.
     *
     * @param query  Movie/TV show title to search
     * @param country  Country code (e.g. "us", "jp")
     * @return List of [StreamingShow], or empty list on failure
     */
    fun searchByTitle(query: String, country: String): List<StreamingShow> {
        // A null from the proxy (bad URL, non-2xx status, missing or malformed body or network
        // error) falls back to the direct call. An empty list from the proxy counts as a result,
        // so there is no fallback and no second request.
        if (proxyBaseUrl.isNotBlank()) {
            val result = searchViaProxy(query, country)
            if (result != null) return result
            Log.w(TAG, "Proxy failed, falling back to direct API")
        }
        return searchDirect(query, country)
    }

    /**
     * Search via remote proxy server.
     * Returns parsed results on success, or null on failure (triggers fallback).
     */
    private fun searchViaProxy(query: String, country: String): List<StreamingShow>? {
        // An unparsable proxyBaseUrl returns null, which routes the search to the direct API.
        val baseUrl = proxyBaseUrl.trimEnd('/').toHttpUrlOrNull() ?: return null
        val url = baseUrl.newBuilder()
            .addPathSegment("search")
            .addQueryParameter("q", query)
            .addQueryParameter("region", country)
            .build()

        val req = Request.Builder().url(url).get().build()
        return try {
            // execute() blocks the calling thread, for up to 10 s to connect plus 15 s per read.
            // With the proxy set and failing, one search can make two such calls in a row. On
            // Android a main-thread call throws, and the catch below turns that into a failure
            // result.
            val resp = client.newCall(req).execute()
            val body = resp.body?.string()
            if (resp.isSuccessful && body != null) {
                parseProxyResponse(body)
            } else {
                Log.w(TAG, "Proxy search failed: ${resp.code}")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Proxy search error", e)
            null
        }
    }

    /**
     * Parse the JSON response from the remote proxy server.
     * The proxy returns a curated format: { "results": [...] }
     */
    private fun parseProxyResponse(json: String): List<StreamingShow>? {
        val results = mutableListOf<StreamingShow>()
        try {
            val root = JSONObject(json)
            // A body without a "results" array yields an empty list, which the caller treats as a
            // successful proxy answer.
            val arr = root.optJSONArray("results") ?: return results

            for (i in 0 until arr.length()) {
                // A non-object entry throws here, and the catch below fails the whole answer.
                val item = arr.getJSONObject(i)
                val title = item.optString("title", "")
                if (title.isBlank()) continue

                val options = mutableListOf<StreamingOption>()
                val optArr = item.optJSONArray("streamingOptions") ?: JSONArray()
                for (j in 0 until optArr.length()) {
                    val o = optArr.getJSONObject(j)
                    val link = o.optString("link", "")
                    if (link.isBlank()) continue
                    options.add(
                        StreamingOption(
                            serviceId = o.optString("serviceId", ""),
                            serviceName = o.optString("serviceName", ""),
                            type = o.optString("type", ""),
                            link = link,
                            videoLink = o.optString("videoLink", "").takeIf { it.isNotBlank() },
                            quality = o.optString("quality", "").takeIf { it.isNotBlank() }
                        )
                    )
                }

                results.add(
                    StreamingShow(
                        title = title,
                        year = item.optInt("year", 0).takeIf { it > 0 },
                        overview = item.optString("overview", "").takeIf { it.isNotBlank() },
                        posterUrl = item.optString("posterUrl", "").takeIf { it.isNotBlank() },
                        rating = item.optInt("rating", 0).takeIf { it > 0 },
                        type = item.optString("type", "movie"),
                        streamingOptions = options
                    )
                )
            }
        } catch (e: Exception) {
            // A malformed body is a failed proxy answer: null, so the search falls back.
            Log.e(TAG, "Proxy parse error", e)
            return null
        }
        return results
    }

    /**
     * Direct search via RapidAPI (fallback when proxy is not configured).
     */
    private fun searchDirect(query: String, country: String): List<StreamingShow> {
        // A blank key returns empty without any network call.
        if (rapidApiKey.isBlank()) {
            Log.w(TAG, "RapidAPI key not set")
            return emptyList()
        }

        // The resolved code is also the key into each show's streamingOptions, so the options read
        // always belong to the region that was queried.
        val apiCountry = resolveCountry(country)
        val url = "$RAPIDAPI_BASE/shows/search/title".toHttpUrl()
            .newBuilder()
            .addQueryParameter("title", query)
            .addQueryParameter("country", apiCountry)
            .addQueryParameter("output_language", "en")
            .build()

        val req = Request.Builder()
            .url(url)
            .addHeader("X-RapidAPI-Key", rapidApiKey)
            .addHeader("X-RapidAPI-Host", RAPIDAPI_HOST)
            .get()
            .build()

        return try {
            val resp = client.newCall(req).execute()
            val body = resp.body?.string()
            if (resp.isSuccessful && body != null) {
                parseDirectResponse(body, apiCountry)
            } else {
                Log.w(TAG, "Direct search failed: ${resp.code}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct search error", e)
            emptyList()
        }
    }

    /** True unless the service is on the blocklist. */
    private fun isAllowedService(serviceId: String): Boolean {
        if (serviceId.isBlank()) return true // unknown service — don't drop
        // The id is lowercased before lookup, so blocklist entries must be lowercase to match.
        return serviceId.lowercase() !in SERVICE_BLOCKLIST
    }

    /**
     * Parse the raw RapidAPI JSON response into a list of [StreamingShow].
     *
     * The API can return either:
     * - An array of shows [{ show1 }, { show2 }, ...]
     * - An object with a "result" key → [{ ... }]
     * - A single show object { ... }
     *
     * Streaming options live under `streamingOptions.{country_code}[]`.
     */
    private fun parseDirectResponse(json: String, country: String): List<StreamingShow> {
        val results = mutableListOf<StreamingShow>()
        try {
            val trimmed = json.trim()
            // Shapes are tried in order: top-level array, then the "result" array, then a single
            // object that has "title". Any other object yields empty.
            val items: JSONArray = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                val root = JSONObject(trimmed)
                val resultArr = root.optJSONArray("result")
                if (resultArr != null) {
                    resultArr
                } else if (root.has("title")) {
                    JSONArray().apply { put(root) }
                } else {
                    return emptyList()
                }
            }

            // At most the first 10 shows are parsed, e.g. 25 results give 10 shows. Shows dropped
            // by parseRawShow still use up one of the 10.
            val maxItems = minOf(items.length(), 10)
            for (i in 0 until maxItems) {
                val item = items.getJSONObject(i)
                val show = parseRawShow(item, country)
                if (show != null) results.add(show)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct parse error", e)
        }
        return results
    }

    /** Parse a single show from the raw RapidAPI format. Returns null if no title found. */
    private fun parseRawShow(item: JSONObject, country: String): StreamingShow? {
        // Title: may be in "title" or nested "titleText.text"
        val title = item.optString("title", "").ifBlank {
            // When "title" is blank and there is no "titleText" object, the show is skipped.
            item.optJSONObject("titleText")?.optString("text") ?: return null
        }

        // Year: "releaseYear" or nested "firstAirYear.year"
        val year = item.optInt("releaseYear", 0).takeIf { it > 0 }
            ?: item.optJSONObject("firstAirYear")?.optInt("year")

        // Overview
        val overview = item.optString("overview", "").takeIf { it.isNotBlank() }

        // Poster: imageSet.verticalPoster.{w360|w240|w480}
        val poster = parseRawPosterUrl(item)

        // Rating
        val rating = item.optInt("rating", 0).takeIf { it > 0 }

        // Type
        val type = item.optString("showType", "movie")

        // Streaming options
        val options = parseRawStreamingOptions(item, country)

        return StreamingShow(
            title = title,
            year = year,
            overview = overview,
            posterUrl = poster,
            rating = rating,
            type = type,
            streamingOptions = options
        )
    }

    /**
     * Extract poster URL from raw RapidAPI format.
     * Path: imageSet.verticalPoster.{w360|w240|w480}
     */
    private fun parseRawPosterUrl(item: JSONObject): String? {
        val imageSet = item.optJSONObject("imageSet") ?: return null

        // verticalPoster may also be a flat URL string
        val rawPoster = imageSet.opt("verticalPoster")
        // The string form is checked first because optJSONObject returns null for a string value.
        // A string that does not start with "http" is ignored.
        if (rawPoster is String && rawPoster.startsWith("http")) {
            return rawPoster
        }

        val vp = imageSet.optJSONObject("verticalPoster") ?: return null
        // Preference order is w360, then w240, then w480. Blank sizes are skipped.
        return vp.optString("w360", "").takeIf { it.isNotBlank() }
            ?: vp.optString("w240", "").takeIf { it.isNotBlank() }
            ?: vp.optString("w480", "").takeIf { it.isNotBlank() }
    }

    /**
     * Parse streaming options for the given country from the raw response.
     * Path: streamingOptions.{country}[].{ service.id, service.name, type, link, videoLink, quality }
     * Skips services on the blocklist.
     */
    private fun parseRawStreamingOptions(item: JSONObject, country: String): List<StreamingOption> {
        val options = mutableListOf<StreamingOption>()
        val streamingMap = item.optJSONObject("streamingOptions") ?: return options
        // Only the array under the queried country code is read. Options for other regions are
        // ignored.
        val arr = streamingMap.optJSONArray(country) ?: return options

        for (i in 0 until arr.length()) {
            val opt = arr.getJSONObject(i)
            // Entries without a "service" object are skipped.
            val service = opt.optJSONObject("service") ?: continue
            val serviceId = service.optString("id", "")

            // Blank ids pass this check.
            if (!isAllowedService(serviceId)) continue

            // An option needs a non-blank link to be kept.
            val link = opt.optString("link", "").takeIf { it.isNotBlank() } ?: continue
            options.add(
                StreamingOption(
                    serviceId = serviceId,
                    serviceName = service.optString("name", ""),
                    type = opt.optString("type", ""),
                    link = link,
                    videoLink = opt.optString("videoLink", "").takeIf { it.isNotBlank() },
                    quality = opt.optString("quality", "").takeIf { it.isNotBlank() }
                )
            )
        }
        return options
    }
}
