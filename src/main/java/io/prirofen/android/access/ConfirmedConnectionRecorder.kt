/*
 * Records a server and transport as the last working connection, but only under the client's lock
 * and only when the stored server list still holds the same profile JSON. On a match it writes
 * four last_working fields into the client data, saves that data, then publishes the connection
 * registry.
 */
package io.prirofen.android.access

import io.prirofen.android.vpn.ConnectionKey
import io.prirofen.android.vpn.ManagedConnectionProfile
import kotlinx.coroutines.sync.withLock

internal class ConfirmedConnectionRecorder(
    private val client: NativeAccessClient,
    private val authority: String,
    private val profiles: List<ManagedConnectionProfile>,
    private val key: ConnectionKey,
    private val json: String,
) {
    suspend fun run() {
        client.lock.withLock {
            // Both the live connection authority and the confirmed profile authority must equal
            // this authority, or nothing is written.
            if (client.connectionAuthority() == authority && client.confirmedProfileAuthority == authority
            ) {
                profiles.firstOrNull { it.id == key.serverId && it.json == json }?.let { candidate ->
                    val servers = client.data.optJSONArray("servers") ?: return@let
                    val matched = (0 until servers.length())
                        .asSequence()
                        .map(servers::getJSONObject)
                        .any {
                            // Profiles are compared by their serialized JSON text, so any
                            // difference in the stored profile's string blocks the record.
                            it.optString("id") == key.serverId &&
                                it.optJSONObject("profile")?.toString() == json
                        }
                    if (matched) {
                        client.data.put("last_working_server", key.serverId)
                            .put("last_working_transport", key.transport.name)
                            .put("last_working_authority", authority)
                            .put(
                                "last_working_fingerprint",
                                managedProfileFingerprint(
                                    candidate.id, candidate.name, json, key.transport,
                                ),
                            )
                        // Saving comes before publishing, so the registry is published only after
                        // the new fields are in the store.
                        client.store.save(client.data)
                        client.publishConnectionRegistry()
                    }
                }
            }
        }
    }
}
