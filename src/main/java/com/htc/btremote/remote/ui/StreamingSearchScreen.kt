/*
 * Provides a full-screen search dialog for streaming titles. A query runs through
 * searchStreamingShows on the IO dispatcher, and the sorted results are listed as shows, each with
 * chips for its streaming options. Tapping a chip, or the YouTube button, passes a link to
 * onSendDeepLink; the dialog does nothing else with it. The query is saveable, while shows,
 * loading and keyMissing are plain remembered state that search() sets. A when block shows exactly
 * one of these, in order: key missing, loading, nothing yet, no results, or the list.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.htc.btremote.remote.R
import com.htc.btremote.remote.streaming.StreamingApi
import com.htc.btremote.remote.streaming.StreamingOption
import com.htc.btremote.remote.streaming.StreamingServiceIcons
import com.htc.btremote.remote.streaming.StreamingShow
import com.htc.btremote.remote.ui.theme.LocalThemeState
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One streaming option: the service's emoji and name, and its quality when known. */
@Composable
internal fun StreamingChip(option: StreamingOption, accentBlue: Color, onSelectOption: (StreamingOption) -> Unit) {
    // The label is the emoji, the name and, when known, the quality in upper case. For example,
    // quality "hd" gives "<emoji> <name> · HD", and a null quality adds nothing.
    val name = StreamingServiceIcons.displayName(option.serviceId, option.serviceName)
    AssistChip(
        onClick = { onSelectOption(option) },
        label = {
            Text("${StreamingServiceIcons.emoji(option.serviceId)} $name" +
                (option.quality?.let { " · ${it.uppercase()}" } ?: ""))
        },
        border = BorderStroke(1.dp, accentBlue)
    )
}

/** The streaming search, opened from the remote tab's streaming entry and the voice tab. */
@Composable
fun StreamingSearchDialog(initialQuery: String, onDismiss: () -> Unit, onSendDeepLink: (String) -> Unit) {
    // Only the query is saveable; results and flags are plain remember and start over after
    // recreation.
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    // null until a search has finished.
    var shows by remember { mutableStateOf<List<StreamingShow>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var keyMissing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A blank query returns without touching any state.
    fun search() {
        if (query.isBlank()) return
        // Neither the proxy nor the direct API (no key) can answer.
        keyMissing = StreamingApi.proxyBaseUrl.isBlank() && StreamingApi.rapidApiKey.isBlank()
        // Returning here leaves shows as it was, but the keyMissing branch comes first in the when
        // and hides it. keyMissing is worked out again on every search, so it clears once either
        // setting is present.
        if (keyMissing) return
        // Loading is set and old results are cleared before the launch, so the spinner replaces
        // the previous list at once.
        loading = true
        shows = null
        // The query is captured now, so edits made while the search runs do not change what is
        // searched.
        val q = query
        scope.launch {
            // StreamingApi blocks: run it off the main thread.
            val found = withContext(Dispatchers.IO) { searchStreamingShows(q, Locale.getDefault().country.lowercase()) }
            // Results are sorted before being stored, and loading is cleared only after shows is
            // set.
            shows = found.sortedWith(StreamingShowEmptyOptionsComparator())
            loading = false
        }
    }

    // Turning off usePlatformDefaultWidth lets the Surface's fillMaxSize span the whole screen
    // instead of the platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            // Started from the dialog's own composition, so its results recompose the dialog.
            LaunchedEffect(Unit) { if (initialQuery.isNotBlank()) search() }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.btn_back))
                    }
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(stringResource(R.string.search_input_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { search() })
                    )
                    // The button is disabled while a search is loading; keyboard search goes
                    // through the same search() guards.
                    Button(onClick = { search() }, enabled = query.isNotBlank() && !loading) {
                        Text(stringResource(R.string.search_btn))
                    }
                }

                // Copying to a local val lets the when smart-cast it. After the found == null
                // branch, found.isEmpty(), found.size and found[index] compile, which the
                // delegated shows property would not allow.
                val found = shows
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when {
                        keyMissing -> Text(stringResource(R.string.search_api_key_missing))
                        loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                            Spacer(Modifier.size(12.dp))
                            Text(stringResource(R.string.search_loading))
                        }
                        found == null -> {}
                        found.isEmpty() -> Text(stringResource(R.string.search_no_results))
                        else -> {
                            Text(stringResource(R.string.search_results_title), style = MaterialTheme.typography.titleMedium)
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                // Each item's key joins title, year and type with "|". A show with
                                // a null year gives, for example, "Title|null|movie".
                                items(
                                    count = found.size,
                                    key = ItemKeyLookup({ (it as StreamingShow).run { "$title|$year|$type" } }, found),
                                    contentType = ItemContentTypeLookup(NullContentType, found)
                                ) { index -> StreamingShowItem(found[index]) { onSendDeepLink(it.link) } }
                            }
                        }
                    }
                }

                OutlinedButton(
                    onClick = {
                        onSendDeepLink("https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8"))
                    },
                    enabled = query.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.search_on_youtube)) }
            }
        }
    }
}

/** One show: title, year, overview and its streaming options as a row of chips. */
@Composable
private fun StreamingShowItem(show: StreamingShow, onSelectOption: (StreamingOption) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(show.title, style = MaterialTheme.typography.titleMedium)
        // Year and overview are optional, and the overview is clipped to three lines with an
        // ellipsis.
        show.year?.let { Text(it.toString(), style = MaterialTheme.typography.bodySmall) }
        show.overview?.let { Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        val options = show.streamingOptions
        // A show with no options gets a line of text instead of an empty chip row.
        if (options.isEmpty()) {
            Text(stringResource(R.string.search_no_streaming), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(stringResource(R.string.search_available_on), style = MaterialTheme.typography.labelMedium)
            // The chip content is built once, outside the LazyRow, with the accent color taken
            // from RemoteStyle for the current theme's dark flag.
            val chip = StreamingChipItem(options, RemoteStyle(LocalThemeState.current.isDark, false).accentBlue, onSelectOption)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // No key is given, so chips are tracked by position within the row.
                items(count = options.size, contentType = ItemContentTypeLookup(NullContentType, options)) { chip(this, it) }
            }
        }
    }
}
