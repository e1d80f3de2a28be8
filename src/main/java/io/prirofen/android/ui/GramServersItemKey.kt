/*
 * Maps a list index to its server's key by applying key to items[index].
 */
package io.prirofen.android.ui

import io.prirofen.android.access.ServerChoice

internal class GramServersItemKey(
    private val key: (ServerChoice) -> Any,
    private val items: List<ServerChoice>
): (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
