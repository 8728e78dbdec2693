package com.htc.btremote.remote.ui

import com.htc.btremote.remote.streaming.StreamingApi
import com.htc.btremote.remote.streaming.StreamingShow

/** Searches streaming shows by title for the given country. */
internal suspend fun searchStreamingShows(query: String, country: String): List<StreamingShow> {
    // Query and country go to StreamingApi unchanged.
    return StreamingApi.searchByTitle(query, country)
}
