/*
 * Click callback passing one server's id to the selection handler.
 */
package io.prirofen.android.ui

import io.prirofen.android.access.ServerChoice

internal class ServerClick(
    private val onSelect: (String) -> Unit,
    private val server: ServerChoice
) : () -> Unit {
    override fun invoke() {
        onSelect(server.id)
    }
}
