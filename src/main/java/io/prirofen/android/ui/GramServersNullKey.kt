package io.prirofen.android.ui

import io.prirofen.android.access.ServerChoice

/**
 * Key selector that yields null for every server.
 */
internal object GramServersNullKey: (ServerChoice) -> Nothing? {
    override fun invoke(server: ServerChoice): Nothing? = null
}
