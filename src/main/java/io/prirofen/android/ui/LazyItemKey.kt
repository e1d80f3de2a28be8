/*
 * Maps a list index to the key of that item.
 */
package io.prirofen.android.ui

internal class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
