/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.htc.btremote.remote.ui

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within the item list, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
