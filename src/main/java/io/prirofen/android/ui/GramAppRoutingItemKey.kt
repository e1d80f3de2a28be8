package io.prirofen.android.ui

/**
 * Generates a key from the list item
 */
class GramAppRoutingItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Reading items[index] throws on an index outside the list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
