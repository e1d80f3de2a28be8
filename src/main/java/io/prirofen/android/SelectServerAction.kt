/*
 * Passes the server string straight to NativeAccess selectServer.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

internal class SelectServerAction(private val receiver: NativeAccess) {
    operator fun invoke(server: String) = receiver.selectServer(server)
}
