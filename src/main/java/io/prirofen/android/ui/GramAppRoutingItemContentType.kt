package io.prirofen.android.ui

/**
 * Generates a content type from the list item; always null
 */
class GramAppRoutingItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * items[index] is still read, so a bad index throws even though the result is null.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
