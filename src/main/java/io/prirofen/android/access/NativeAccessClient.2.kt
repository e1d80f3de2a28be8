package io.prirofen.android.access

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import io.prirofen.android.vpn.ConnectionKey
import io.prirofen.android.vpn.ManagedConnectionProfile
import io.prirofen.android.vpn.ManagedConnectionRegistry
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnTransport
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class NativeAccessClient(
    endpoint: String,
    pins: String,
    backend: String,
    appFingerprint: String?,
    persistence: AccessSessionPersistence,
    private val operations: AccessSessionOperations,
    export: (Uri, String) -> Unit,
) {
    private val mutable: MutableStateFlow<AccessState>
    val state: StateFlow<AccessState>
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    
    private var data: JSONObject
    private var context: Context? = null
    private var transport: NativeControlTransport? = null
    private val vpn: NativeAccessVpn
    private var lastSyncAt: Long? = null
    private var confirmedProfileAuthority: String? = null

    private fun publishConnectionRegistry() {
        val mode = runCatching {
            // A missing or unknown mode falls back to AUTO.
            VpnConnectionMode.valueOf(data.optString("connection_mode"))
        }.getOrDefault(VpnConnectionMode.AUTO)
        vpn.selectConnectionMode(mode)
        val authority = connectionAuthority()
            ?: return vpn.configureManagedConnection(null)
        // The expiry is computed only when there is no refresh token, no subscription status, or
        // an active one; otherwise it is 0. It takes the earliest of the three timestamps and
        // skips blank fields. An unparseable value counts as 0 and so wins the minimum:
        // 1700000000000 and a bad value give 0.
        val expiresAt = if ((!data.has("refresh_token") || !data.has("subscription_status")
                || data.optString("subscription_status") == "active")
        ) {
            listOf("expires_at", "device_access_expires_at", "session_expires_at")
                .mapNotNull { field ->
                    data.optString(field).takeIf(String::isNotBlank)?.let { value ->
                        runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
                    }
                }
                .minOrNull() ?: 0L
        } else {
            0L
        }
        val retained = data.optJSONArray("servers")
        val serverChoices = state.value.servers.filter {
            it.readiness == "ready" && it.protocols.isNotEmpty()
        }
        // Profiles are offered only once this authority is confirmed, with no renewal pending and
        // no subscription block. Otherwise the registry gets an empty list.
        val profiles = if (
            confirmedProfileAuthority == authority
            && retained != null
            && !data.has("renewal")
            && !data.optBoolean("subscription_blocked")
        ) {
            (0 until retained.length()).mapNotNull { index ->
                val item = retained.getJSONObject(index)
                // Retained servers without a ready choice that has protocols are dropped. The
                // order follows the retained array.
                serverChoices.firstOrNull { it.id == item.optString("id") }?.let { choice ->
                    ManagedConnectionProfile(
                        choice.id,
                        choice.name,
                        item.getJSONObject("profile").toString(),
                        choice.protocols,
                        choice.loadPercent,
                        choice.loadObservedAtEpochMillis,
                        choice.loadValidUntilEpochMillis,
                    )
                }
            }
        } else {
            emptyList()
        }
        val storedLastWorking = runCatching {
            ConnectionKey(
                data.getString("last_working_server"),
                VpnTransport.valueOf(data.getString("last_working_transport")),
            )
        }.getOrNull()
        // The stored last working server is kept only if it was recorded under this authority and
        // its fingerprint still matches a current profile. Changed profile data drops it.
        val lastWorking = storedLastWorking?.takeIf { key ->
            data.optString("last_working_authority") == authority
                && profiles.any { profile ->
                    profile.id == key.serverId
                        && managedProfileFingerprint(profile.id, profile.name, profile.json, key.transport) == data.optString("last_working_fingerprint")
                }
        }
        vpn.configureManagedConnection(ManagedConnectionRegistry(
            authority,
            expiresAt,
            profiles,
            state.value.selectedServer,
            lastWorking,
            { working, json ->
                operations.launch {
                    lock.withLock {
                        // The authority may have changed before this lock was taken, and then the
                        // record would belong to another authority.
                        if (connectionAuthority() != authority) return@withLock
                        val profile = profiles.firstOrNull { it.id == working.serverId } ?: return@withLock
                        // The write goes to a copy, so `data` is replaced whole.
                        val next = JSONObject(data.toString())
                        next.put("last_working_server", working.serverId)
                        next.put("last_working_transport", working.transport.name)
                        next.put("last_working_authority", authority)
                        next.put(
                            "last_working_fingerprint",
                            managedProfileFingerprint(profile.id, profile.name, json, working.transport),
                        )
                        data = next
                        // Republishing hands the registry the new last working key.
                        publishConnectionRegistry()
                    }
                }
            },
        ))
    }

    fun selectConnectionMode(mode: VpnConnectionMode) {
        val connectionIntentVersion = vpn.connectionIntentVersion
        operations.launch {
            lock.withLock {
                // A newer connection intent since the call makes this request stale.
                if (connectionIntentVersion != vpn.connectionIntentVersion) return@launch
                val next = JSONObject(data.toString())
                next.put("connection_mode", mode.name)
                data = next
                publishConnectionRegistry()
            }
        }
    }

    private suspend fun refreshAutoSelectionHints() {
        if (connectionAuthority() == null || confirmedProfileAuthority != connectionAuthority()) return
        val localAge = lastSyncAt?.let { SystemClock.elapsedRealtime() - it }
        // A sync within the last 15 s is enough. A negative age falls through.
        if (localAge != null && localAge in 0L..15_000L) return
        val now = System.currentTimeMillis()
        val hasFreshReadyLoad = nativeServerChoices(data, now).any { choice ->
            choice.readiness == "ready" &&
                choice.loadPercent != null &&
                (choice.loadValidUntilEpochMillis ?: 0L) > now + 6_000L
        }
        if (hasFreshReadyLoad) return
        // On timeout this returns null and connecting goes on with current data.
        withTimeoutOrNull(1_500L) { sync() }
    }

    fun connect(value: Context) {
        val connectionIntentVersion = vpn.connectionIntentVersion
        operations.launch {
            // Without a confirmed authority the profile list would be empty, so a sync comes
            // first.
            if (connectionAuthority() != null
                && confirmedProfileAuthority != connectionAuthority()
            ) {
                sync()
            } else if (vpn.state.connectionMode == VpnConnectionMode.AUTO) {
                refreshAutoSelectionHints()
            }
            lock.withLock {
                // The sync above suspended, so the intent is checked again under the lock.
                if (connectionIntentVersion != vpn.connectionIntentVersion) return@launch
                if (!canConnectVpn(state.value, vpn.state)) {
                    mutable.update {
                        it.copy(
                            loading = false,
                            error = "Выберите готовый сервер или дождитесь подготовки доступа.",
                        )
                    }
                    return@launch
                }
                publishConnectionRegistry()
                vpn.connect(value)
            }
        }
    }
}
