package com.htc.btremote.remote.ui

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must lie in 0 until items.size; the key result is non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
