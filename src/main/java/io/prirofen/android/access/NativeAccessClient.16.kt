package io.prirofen.android.access

import android.os.SystemClock
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Members of NativeAccessClient used by sync and declared with the rest of the class:
//   val state: StateFlow<AccessState>
//   private fun updateMetadata(accountConfirmed: Boolean = ...)
//   fun connectionAuthority(): String
//   suspend fun accountRequest(path: String, body: JSONObject? = null): JSONObject
//   private suspend fun deviceConfig(): JSONObject
//   private fun restoreOfflineBypass()
//   private fun accountValidationFailed()
//   private suspend fun selectLocked(id: String, transport: VpnTransport)
//   fun safeMessage(e: Exception): String
class NativeAccessClient(
    private var transport: NativeControlTransport,
    internal val vpn: NativeAccessVpn,
) {
    internal var confirmedProfileAuthority: String? = null
    private var initialized = false
    private var lastSyncAt: Long? = null
    internal lateinit var store: SecureAccessStore
    internal val mutable = MutableStateFlow(AccessState())
    internal var data = JSONObject()
    private val operations = AccessSessionOperations()
    internal val lock = Mutex()

    /** Refreshes account, device and server state under the lock and handles its failures. */
    suspend fun sync() = operations.run {
        // Returns before taking the lock, so a sync before initialization is a no-op.
        if (!initialized) return@run
        lock.withLock {
            lastSyncAt = SystemClock.elapsedRealtime()
            // A pending renewal skips every request, but lastSyncAt has already been updated
            // above.
            if (data.has("renewal")) return@withLock
            try {
                if (data.has("refresh_token")) {
                    val response = accountRequest("/me")
                    val account = response.getJSONObject("account")
                    val subscription = account.getJSONObject("subscription")
                    account.optString("id").takeIf(String::isNotBlank)?.let { accountId ->
                        val previous = data.optString("account_id")
                        // Purchase and UI session data are dropped only when a different account
                        // replaces a known one; the first stored id keeps them.
                        if (previous.isNotBlank() && previous != accountId) {
                            data.remove("purchase_plan")
                            data.remove("purchase_login")
                            data.remove("account_ui_session")
                        }
                        data.put("account_id", accountId)
                    }
                    data.put("account_name", account.getString("display_name"))
                        .put("device_count", account.getInt("devices_count"))
                        .put("device_limit", subscription.getInt("device_limit"))
                        .put("subscription_status", subscription.getString("status"))
                    if (subscription.isNull("expires_at")) data.remove("expires_at") else data.put("expires_at", subscription.getString("expires_at"))
                    val activePlan = response.optJSONObject("active_plan")
                    if (activePlan != null && subscription.getString("status") == "active") {
                        // Its result is unused; any exception it throws stops sync before
                        // active_plan is stored.
                        PlanCatalogParser.terms(activePlan)
                        data.put("active_plan", activePlan)
                    } else data.remove("active_plan")
                    store.save(data)
                    updateMetadata(true)
                }
                if (!data.has("device_token")) return@withLock
                val config = deviceConfig()
                // The device config expiry overwrites the one just taken from /me.
                data.put("expires_at", config.getString("expires_at"))
                    .remove("subscription_blocked")
                config.optString("device_access_expires_at").takeIf(String::isNotBlank)?.let {
                    data.put("device_access_expires_at", it)
                }
                val readyProfile = config.getString("status") == "ready"
                val parsedConfig = JSONObject().put("servers", config.optJSONArray("servers") ?: JSONArray())
                    .also { rebuilt -> config.optJSONArray("availability")?.let { rebuilt.put("availability", it) } }
                val servers = nativeServerChoices(parsedConfig)
                // With a ready profile but no ready server, this throws IllegalArgumentException,
                // which the generic catch treats like a connection failure and answers by
                // restoring the offline bypass.
                if (readyProfile) require(servers.any { it.readiness == "ready" })
                confirmedProfileAuthority = connectionAuthority()
                // Bypass authority and time are recorded only when the application can open and
                // some ready server offers BYPASS.
                if ((state.value.canOpenApplication) && servers.any {
                        VpnTransport.BYPASS in it.protocols &&
                            it.readiness == "ready"
                    }
                ) {
                    data.put("offline_bypass_authority", confirmedProfileAuthority)
                        .put("offline_bypass_confirmed_at", System.currentTimeMillis())
                }
                data.put("servers", parsedConfig.getJSONArray("servers"))
                // Missing availability is removed so a stale list from an earlier sync does not
                // persist.
                if (parsedConfig.has("availability")) {
                    data.put("availability", parsedConfig.getJSONArray("availability"))
                } else {
                    data.remove("availability")
                }
                store.save(data)
                updateMetadata()
                // DISCONNECTING counts as active, so no server is selected while a tunnel is still
                // being torn down.
                val active = vpn.state.status in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)
                val selected = data.optString("selected_server")
                val preferredReady = readyProfile && selected.isBlank() && !active
                if (preferredReady) {
                    // Falls back to the first ready server when the preferred one is not ready
                    val server = servers.firstOrNull { it.id == data.optString("preferred_server") && it.readiness == "ready" }
                        ?: servers.firstOrNull { it.readiness == "ready" }
                        ?: return@withLock
                    // A blank or unknown stored transport falls back to HYSTERIA2, then to the
                    // server's first protocol if unsupported.
                    val transport = runCatching { VpnTransport.valueOf(data.optString("preferred_transport")) }
                        .getOrDefault(VpnTransport.HYSTERIA2)
                    selectLocked(server.id, if (transport in server.protocols) transport else server.protocols.first())
                    // Preferences are cleared only after selectLocked returns without throwing.
                    data.remove("preferred_server")
                    data.remove("preferred_transport")
                    store.save(data)
                    return@withLock
                }
                if (readyProfile && servers.any { it.id == selected && it.readiness == "ready" }) {
                    if (!active) {
                        // Re-selects the saved server with the current transport so its
                        // configuration follows the refreshed list.
                        selectLocked(selected, vpn.state.selectedTransport)
                        return@withLock
                    }
                }
                if (!active && !state.value.selectedServerReady) {
                    mutable.value = mutable.value.copy(
                        message = if (servers.any { it.readiness == "ready" }) {
                            "Выбранный сервер временно недоступен. Выберите другой сервер."
                        } else {
                            "Доступ готовится на VPN-серверах. Готовые подключения появятся автоматически."
                        },
                    )
                }
            } catch (error: NativeAccessException) {
                // Cancellation during the request surfaces as cancellation instead of a validation
                // failure.
                coroutineContext.ensureActive()
                accountValidationFailed()
                mutable.value = mutable.value.copy(message = safeMessage(error))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                coroutineContext.ensureActive()
                accountValidationFailed()
                restoreOfflineBypass()
                // The offline message is shown only when credentials are stored.
                if (data.has("device_token") || data.has("refresh_token")) {
                    mutable.value = mutable.value.copy(
                        message = "Нет связи с Gram VPN. Сохранённый доступ остаётся на устройстве.",
                    )
                }
            }
        }
    }
}
