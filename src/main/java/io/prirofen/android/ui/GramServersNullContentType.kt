package io.prirofen.android.ui

import io.prirofen.android.access.ServerChoice

/**
 * Content type selector that yields null for every server.
 */
internal object GramServersNullContentType: (ServerChoice) -> Nothing? {
    override fun invoke(server: ServerChoice): Nothing? = null
}
