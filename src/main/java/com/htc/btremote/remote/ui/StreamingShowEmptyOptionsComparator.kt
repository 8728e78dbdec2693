package com.htc.btremote.remote.ui

import com.htc.btremote.remote.streaming.StreamingShow

/**
 * Orders shows that have streaming options before shows without any.
 */
internal class StreamingShowEmptyOptionsComparator : Comparator<StreamingShow> {
    /**
     * Shows with no options map to 1 and the rest to 0, so shows with no options come last; shows
     * in the same group return 0.
     */
    override fun compare(a: StreamingShow, b: StreamingShow): Int =
        compareValues(
            if (a.streamingOptions.isEmpty()) 1 else 0,
            if (b.streamingOptions.isEmpty()) 1 else 0
        )
}
