/*
 * Sends a logout request with an empty JSON body, and does nothing when the token is null.
 */
package io.prirofen.android.access

import org.json.JSONObject

internal class NativeAccessClientLogout(
    private val token: String?,
    private val client: NativeAccessClient,
) {
    suspend fun run() {
        if (token != null) {
            client.request("/logout", JSONObject(), token)
        }
    }
}
