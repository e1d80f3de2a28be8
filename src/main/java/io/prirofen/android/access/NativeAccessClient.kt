/*
 * Keeps the device's access session: it loads a persisted JSON record from SecureAccessStore,
 * talks to the control API through NativeControlTransport, mirrors the record into the published
 * AccessState and hands a ManagedConnectionRegistry to the VPN layer. Public entry points launch
 * work through AccessSessionOperations, and most of them take the Mutex before reading or changing
 * the record, then save it and call updateMetadata, which rebuilds the state and republishes the
 * registry. Sign-in works by browser approval: a stored login request is created, long-polled
 * until approved, and the approved reply replaces the whole record. initialize must run first,
 * because the context, store and transport are only assigned there. Several actions read
 * vpn.connectionIntentVersion when called and drop their work if it has moved by the time they
 * run.
 */
package io.prirofen.android.access

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import io.prirofen.android.vpn.ConnectionKey
import io.prirofen.android.vpn.ManagedConnectionProfile
import io.prirofen.android.vpn.ManagedConnectionRegistry
import io.prirofen.android.vpn.ResumeSource
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnResumeIntent
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import io.prirofen.android.vpn.serverForManualTransport
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructor parameters are seams for the runtime pieces. periodicSync turns on the background
 * loop started by initialize, syncIntervalMillis is the pause between its rounds (45 seconds by
 * default), and televisionDetector decides whether platform() reports "tv", which switches
 * approval and checkout links from opening a browser to being shown on screen.
 */
internal open class NativeAccessClient(
    private val transportFactory: (Context) -> NativeControlTransport = { NativeControlApi(it) },
    internal val vpn: NativeAccessVpn = RuntimeNativeAccessVpn,
    private val periodicSync: Boolean = true,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val syncIntervalMillis: Long = 45_000,
    private val televisionDetector: (Context) -> Boolean = NativeAccessClientTelevisionCheck,
) {
    // The writable state. updateMetadata copies most fields from data into it, while individual
    // actions set flags such as busy, message and waitingForLogin directly.
    internal val mutable = MutableStateFlow(AccessState())
    val state: StateFlow<AccessState> = mutable.asStateFlow()
    // The SupervisorJob keeps a failing child, such as the periodic loop or a foreground sync,
    // from cancelling its siblings. close() cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val operations = AccessSessionOperations(dispatcher)
    // Serializes access to the stored access data.
    internal val lock = Mutex()
    // context, store and transport are assigned once, in the first initialize call. Any use before
    // that throws UninitializedPropertyAccessException, which is why most public entry points
    // check initialized first.
    internal lateinit var context: Context
    internal lateinit var store: SecureAccessStore
    private lateinit var transport: NativeControlTransport
    // In-memory copy of the stored record. A change is only durable after store.save(data), and
    // eraseLocal and acceptApprovedLogin replace the object outright instead of editing it.
    internal var data = JSONObject()
    // initialized is set by the first call of either kind. initializedForUi records that the UI
    // has also attached, so a service that restores first does not stop a later UI call from
    // resuming a saved login.
    private var initialized = false
    private var initializedForUi = false
    // Hash of the device token that last passed a successful /device/config. Managed profiles are
    // handed to the VPN only while this equals connectionAuthority(), so a token that has not been
    // confirmed yet publishes an empty profile list.
    internal var confirmedProfileAuthority: String? = null
    // True while the service is restoring without a screen. It keeps the restore loop in
    // initialize running, and it stops suspendForRenewal from starting a browser login that nobody
    // could see.
    private var restoringServiceAuthority = false
    private var foreground = false
    // elapsedRealtime at the start of the latest sync. onForeground skips a sync younger than 5
    // seconds, and refreshAutoSelectionHints skips one younger than 15 seconds.
    private var lastSyncAt: Long? = null
    private var foregroundSync: Job? = null
    // Conflated, so only the newest request id is kept and trySend never suspends.
    // handleLoginReturn sends to it, and pollLogin receives from it to end its wait early.
    private val loginWake = Channel<String>(Channel.CONFLATED)
    private var loginJob: Job? = null
    private var browserResumeJob: Job? = null
    // Id of the login request currently being polled. Browser returns for any other id are
    // ignored, and pollLogin stops if this changes under it.
    private var activeLoginRequestId: String? = null
    private var accountValidationJob: Job? = null
    private var tvCheckoutExpiryJob: Job? = null
    private var tvCheckoutRefreshJob: Job? = null
    // Incremented by every dismissTvCheckout. purchase and refreshTvCheckout take a snapshot and
    // drop their results when the value has moved.
    internal var tvCheckoutGeneration = 0L
    private var purchaseJob: Job? = null

    companion object {
        // Longest wait for a wake signal before the next poll.
        private const val LOGIN_LONG_POLL_MS = 3_000L
    }

    // The platform reported to the server on activation and enrollment. On "tv" the approval link
    // is shown as a QR URL in state instead of being opened in a browser.
    private fun platform() = if (televisionDetector(context)) "tv" else "android"
    // 32 random bytes in URL-safe Base64 without padding or line breaks, which gives 43
    // characters. It is used for the installation identifier.
    private fun secret() = ByteArray(32).also(SecureRandom()::nextBytes)
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    // @Synchronized keeps a service restore and a UI call from both building the store at the same
    // time. For example, if the service calls first with restoreOnly = true, a later UI call with
    // restoreOnly = false only sets initializedForUi and resumes a saved login. A second UI call
    // does nothing.
    @Synchronized
    fun initialize(value: Context, restoreOnly: Boolean = false) {
        if (initialized) {
            if (!restoreOnly && !initializedForUi) {
                initializedForUi = true
                resumeSavedLoginForUi()
            }
            return
        }
        context = value.applicationContext
        store = SecureAccessStore(context)
        transport = transportFactory.invoke(context)
        // A store that cannot be read is treated as empty, so the app starts signed out instead of
        // failing to start.
        data = runCatching { store.load() }.getOrElse { JSONObject() }
        // The installation identifier is generated and saved once. It goes with /login/start,
        // /login/poll and /enroll, and eraseLocal keeps it, so it survives sign-out.
        if (!data.has("installation")) {
            data.put("installation", secret())
            store.save(data)
        }
        initialized = true
        // State is published from the loaded record before any saved login is resumed, so the UI
        // never shows defaults over stored data.
        updateMetadata()
        if (!restoreOnly) {
            initializedForUi = true
            resumeSavedLoginForUi()
        }
        // In restore-only mode the loop runs only while the service restore flag is set.
        // restoreForService clears that flag in its finally block, which ends the loop on its next
        // check.
        if (periodicSync) scope.launch {
            if (restoreOnly) {
                restoringServiceAuthority = true
                try {
                    while (isActive && restoringServiceAuthority && !operations.isBlocking) {
                        // sync reports its own request failures. Anything that still escapes is
                        // turned into a message by syncFailureEffect, a cancellation maps to no
                        // message, and the delay below throws if the scope itself has been
                        // cancelled.
                        runCatching { sync(showLimit = false) }
                            .recoverCatching { syncFailureEffect(it).let(::applySyncEffect) }
                        delay(syncIntervalMillis)
                    }
                } finally {
                    restoringServiceAuthority = false
                }
                return@launch
            }
            // The UI loop only polls a signed-in account (one with a refresh_token), and only when
            // shouldPollNativeAccess allows it for the current foreground flag and VPN status.
            // Device-only access that has no account is not polled here.
            while (isActive) {
                if (!operations.isBlocking && data.optString("refresh_token").isNotBlank()) {
                    if (shouldPollNativeAccess(foreground, vpn.state.status)) {
                        runCatching { sync(showLimit = true) }
                            .recoverCatching { syncFailureEffect(it).let(::applySyncEffect) }
                    }
                }
                delay(syncIntervalMillis)
            }
        }
    }

    // Polling restarts only for a stored request that was opened in a browser. A missing "opened"
    // flag counts as opened, while startLoginRequest stores false until the caller has shown the
    // approval page.
    private fun resumeSavedLoginForUi() {
        if (loginJob?.isActive == true) return
        val pending = data.optJSONObject("login_request") ?: return
        if (pending.optBoolean("opened", true)) resumeLogin()
    }

    // Returns the stored id only if it parses as a UUID and prints back to the same string, so an
    // uppercase or malformed value is replaced. A replacement is saved at once. updateMetadata
    // compares this id with the published one to detect a switch to another account session.
    private fun accountUiSession(): String {
        val current = data.optString("account_ui_session")
        if (
            runCatching { UUID.fromString(current).toString() == current }
                .getOrDefault(false)
        ) return current
        return UUID.randomUUID().toString().also {
            data.put("account_ui_session", it)
            store.save(data)
        }
    }

    // Derives every account and server field of AccessState from data. The account counts as
    // present only with a refresh_token and no pending renewal, and account-only fields fall back
    // to null or 0 otherwise. It ends by republishing the connection registry, so each state
    // change also reaches the VPN layer.
    private fun updateMetadata(accountConfirmed: Boolean = false) {
        val servers = nativeServerChoices(data)
        val hasAccount = data.optString("refresh_token").let { it.isNotBlank() && !data.has("renewal") }
        val session = hasAccount.let { if (it) accountUiSession() else null }
        // A TV checkout belongs to one account session. Signing out, or getting a different
        // session id, dismisses it.
        if (mutable.value.tvCheckout != null && (!hasAccount || session != mutable.value.accountUiSession)) {
            dismissTvCheckout()
        }
        val status = nextAccountAccessStatus(
            hasAccount = hasAccount,
            sameUiSession = session == mutable.value.accountUiSession,
            previous = mutable.value.accountAccessStatus,
            accountConfirmed = accountConfirmed
        )
        // Plan terms are parsed only for an active subscription. A parse failure gives null
        // instead of an exception, so a bad stored plan cannot break publishing.
        val currentPlanState = hasAccount.let { if (it) data.optString("subscription_status", "unknown") else "unknown" }
        val currentPlanTerms = if (hasAccount && currentPlanState == "active") runCatching {
            data.optJSONObject("active_plan")?.let(PlanCatalogParser::terms)
        }.getOrNull() else null
        mutable.value = mutable.value.copy(
            signedIn = hasAccount,
            accountName = hasAccount.let { if (it) data.optString("account_name").ifBlank { null } else null },
            expiresAt = data.optString("expires_at").ifBlank { null },
            deviceLimit = hasAccount.let { if (it) data.optInt("device_limit") else 0 },
            deviceCount = hasAccount.let { if (it) data.optInt("device_count") else 0 },
            servers = servers,
            selectedServer = data.optString("selected_server").ifBlank { null },
            subscriptionStatus = currentPlanState,
            activePlan = currentPlanTerms,
            renewalRequired = data.has("renewal"), renewalAccount = data.optJSONObject("renewal")?.optString("mode") == "account",
            subscriptionBlocked = data.optBoolean("subscription_blocked"),
            accountId = hasAccount.let { if (it) data.optString("account_id").ifBlank { null } else null },
            pendingPurchasePlan = data.optString("purchase_plan").takeIf(NativePurchaseLinks::validPlan),
            invitedAccess = data.has("device_id") && data.optString("device_mode") != "account",
            managedDevice = data.has("device_token"),
            selectedServerReady = !data.has("device_token") || servers.any {
                it.id == data.optString("selected_server") && it.readiness == "ready"
            },
            accountAccessStatus = status,
            accountUiSession = session, loginProvider = runCatching { data.optJSONObject("login_request")?.let(::requestProvider) }.getOrNull()
        )
        publishConnectionRegistry()
    }

    // SHA-256 of the device token, as 64 lowercase hex characters, or null when there is no token.
    // This value, not the raw token, is what the VPN registry and resume intents use as the
    // binding key.
    internal fun connectionAuthority(): String? = data.optString("device_token")
        .ifBlank { null }
        ?.toByteArray()
        ?.let { MessageDigest.getInstance("SHA-256").digest(it) }
        ?.joinToString("") { "%02x".format(it) }

    // The connection mode comes from the stored name. A missing or unknown name falls back to
    // AUTO. Without a device token the registry is cleared by passing null.
    internal fun publishConnectionRegistry() {
        val mode = runCatching {
            VpnConnectionMode.valueOf(data.optString("connection_mode"))
        }.getOrDefault(VpnConnectionMode.AUTO)
        vpn.selectConnectionMode(mode)
        val authority = connectionAuthority()
            ?: return vpn.configureManagedConnection(null)
        // When there is no account, no known status, or an active subscription, the expiry is the
        // earliest of the three stored timestamps. For example, 5_000 and 3_000 millis give 3_000.
        // A value that does not parse counts as 0 and wins the minimum. A signed-in account with a
        // non-active status gets 0.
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
        // Profiles are published only for a confirmed authority with no renewal pending and no
        // subscription block. Each stored server is joined with its published choice, and servers
        // that are not ready or have no protocols are left out.
        val profiles = if (
            confirmedProfileAuthority == authority
            && retained != null
            && !data.has("renewal")
            && !data.optBoolean("subscription_blocked")
        ) {
            (0 until retained.length()).mapNotNull { index ->
                val item = retained.getJSONObject(index)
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
        // Both stored keys must be present and the transport must name a VpnTransport value,
        // otherwise there is no last working key.
        val storedLastWorking = runCatching {
            ConnectionKey(
                data.getString("last_working_server"),
                VpnTransport.valueOf(data.getString("last_working_transport")),
            )
        }.getOrNull()
        // The remembered server is offered only if it was recorded under the same authority and
        // its fingerprint still matches the current profile with that transport. A changed server
        // profile therefore discards it.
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
                    // The authority may have changed before this lock was taken, and then the
                    // record would belong to another authority.
                    // Republishing hands the registry the new last working key.
                    ConfirmedConnectionRecorder(this@NativeAccessClient, authority, profiles, working, json).run()
                }
            },
        ))
    }

    // The intent version is read on the caller's side, before the launched work runs, and passed
    // along with the mode.
    fun selectConnectionMode(mode: VpnConnectionMode) {
        val connectionIntentVersion = vpn.connectionIntentVersion
        operations.launch { runSelectConnectionMode(connectionIntentVersion, mode) }
    }

    // Returns without work when there is no confirmed authority, when the last sync is at most 15
    // seconds old, or when some ready server has a load hint valid for more than 6 more seconds.
    // For example, a sync 20 seconds ago with all hints expiring in 3 seconds leads to one sync,
    // capped at 1.5 seconds. A timeout is ignored and the caller continues with the old hints.
    internal suspend fun refreshAutoSelectionHints() {
        if (connectionAuthority() == null || confirmedProfileAuthority != connectionAuthority()) return
        val localAge = lastSyncAt?.let { SystemClock.elapsedRealtime() - it }
        if (localAge != null && localAge in 0L..15_000L) return
        val now = System.currentTimeMillis()
        val hasFreshReadyLoad = nativeServerChoices(data, now).any { choice ->
            choice.readiness == "ready" &&
                choice.loadPercent != null &&
                (choice.loadValidUntilEpochMillis ?: 0L) > now + 6_000L
        }
        if (hasFreshReadyLoad) return
        withTimeoutOrNull(1_500L) { sync() }
    }

    // The version captured here lets a disconnect or server change made while the pre-connect sync
    // runs cancel this connect. An unconfirmed authority gets a full sync first. In AUTO mode only
    // the selection hints are refreshed.
    fun connect(value: Context) {
        val connectionIntentVersion = vpn.connectionIntentVersion
        operations.launch {
            if (connectionAuthority() != null
                && confirmedProfileAuthority != connectionAuthority()
            ) {
                sync()
            } else if (vpn.state.connectionMode == VpnConnectionMode.AUTO) {
                refreshAutoSelectionHints()
            }
            lock.withLock {
                // This check happens under the lock, after the syncs above, so an intent that
                // changed during them wins.
                if (connectionIntentVersion != vpn.connectionIntentVersion) return@launch
                if (!canConnectVpn(state.value, vpn.state)) {
                    mutable.update {
                        it.copy(
                            busy = false,
                            message = "Выберите готовый сервер или дождитесь подготовки доступа.",
                        )
                    }
                    return@launch
                }
                // The registry is republished right before connecting, so the VPN gets the state
                // that the checks above just saw.
                publishConnectionRegistry()
                vpn.connect(value)
            }
        }
    }

    // Decides whether the service may resume a stored VPN intent. An imported profile resumes only
    // when no managed device exists. A managed one needs an authority, no renewal, and a matching
    // binding when the intent has one: for example, a binding for another token gives NONE and
    // this returns false. The managed path first withdraws confirmation, so no profile is
    // published until the sync below confirms the token again.
    internal suspend fun restoreForService(value: Context, expected: VpnResumeIntent): Boolean {
        initialize(value, restoreOnly = true)
        val generation = vpn.connectionIntentVersion
        // Decide under the lock which kind of profile the pending intent may resume.
        val resumeSource = operations.run {
            lock.withLock {
                val authority = connectionAuthority()
                when {
                    expected.source == ResumeSource.IMPORTED ->
                        if (authority != null) ResumeSource.NONE else ResumeSource.IMPORTED
                    authority == null || data.has("renewal") ||
                        expected.source == ResumeSource.MANAGED && expected.binding != authority ->
                        ResumeSource.NONE
                    else -> {
                        confirmedProfileAuthority = null
                        publishConnectionRegistry()
                        restoringServiceAuthority = true
                        ResumeSource.MANAGED
                    }
                }
            }
        }
        // An imported profile needs no sync. It only has to have no newer connection intent.
        if (resumeSource == ResumeSource.IMPORTED) return generation == vpn.connectionIntentVersion
        if (resumeSource != ResumeSource.MANAGED) return false
        // The finally block clears the restore flag even if sync throws, which also ends the
        // restore loop in initialize.
        try {
            sync()
            // Resume only if nothing changed meanwhile and at least one server is ready.
            return operations.run {
                lock.withLock {
                    generation == vpn.connectionIntentVersion &&
                        connectionAuthority() != null &&
                        confirmedProfileAuthority == connectionAuthority() &&
                        !data.has("renewal") &&
                        !data.optBoolean("subscription_blocked") &&
                        (expected.binding == null || expected.binding == connectionAuthority()) &&
                        state.value.servers.any { it.readiness == "ready" }
                }
            }
        } finally {
            restoringServiceAuthority = false
        }
    }

    // Cancellation is checked before and after the transport call, so a reply that arrives after
    // cancellation is dropped. Any status outside 200..299 becomes a NativeAccessException
    // carrying the server's error code and message, or defaults, plus the HTTP status. On success
    // only the "data" object is returned, and a reply without it throws JSONException.
    internal suspend fun request(
        path: String,
        body: JSONObject? = null,
        bearer: String? = null,
    ): JSONObject {
        currentCoroutineContext().ensureActive()
        val result = transport.request(path, body, bearer)
        currentCoroutineContext().ensureActive()
        if (result.status !in 200..299) {
            val error = result.envelope.optJSONObject("error")
            throw NativeAccessException(
                error?.optString("code") ?: "request_failed",
                error?.optString("message") ?: "Не удалось выполнить запрос.",
                result.status,
            )
        }
        return result.envelope.getJSONObject("data")
    }

    private suspend fun refreshAccount() {
        // The request id is persisted so a retried refresh reuses it until the server answers.
        val requestId = data.optString("refresh_request")
            .ifBlank { UUID.randomUUID().toString().also { data.put("refresh_request", it); store.save(data) } }
        // If the reply lacks any of the three tokens, getString throws before refresh_request is
        // removed, so the next attempt reuses the same request id.
        val refreshed = request("/session/refresh", JSONObject()
            .put("refresh_token", data.getString("refresh_token"))
            .put("request_id", requestId))
        listOf("access_token", "refresh_token", "access_expires_at")
            .forEach { data.put(it, refreshed.getString(it)) }
        refreshed.optString("session_expires_at").takeIf(String::isNotBlank)?.let {
            data.put("session_expires_at", it)
        }
        data.remove("refresh_request")
        store.save(data)
    }

    // Reports an expired rolling session as a CHECKING gate and throws, so the caller never uses a
    // reply obtained under a session it cannot confirm.
    private fun requireCurrentAccountSession() {
        if (accountSessionExpired(data.optString("session_expires_at"))) {
            mutable.value = mutable.value.copy(
                accountAccessStatus = AccountAccessStatus.CHECKING,
            )
            throw NativeAccessException(
                "session_expiry_unconfirmed",
                "Не удалось подтвердить срок входа. Проверьте дату и время телефона и повторите проверку.",
            )
        }
    }

    // Runs an account call with token upkeep. It refreshes first when the rolling session has
    // expired or the access token expires within 30 seconds: an expiry 20 seconds ahead refreshes,
    // and a missing or unparseable one counts as 0 and refreshes too. A 401 "unauthorized" gets
    // one more refresh and retry, but only if no refresh happened before the first attempt.
    private suspend fun accountRequest(
        path: String,
        body: JSONObject? = null
    ): JSONObject {
        if (!data.has("refresh_token")) {
            throw NativeAccessException(
                code = "unauthorized",
                message = "Войдите в аккаунт через браузер."
            )
        }
        return try {
            val rollingExpired = accountSessionExpired(data.optString("session_expires_at"))
            if (rollingExpired) {
                // Show a checking gate while the session is renewed.
                mutable.value = mutable.value.copy(accountAccessStatus = AccountAccessStatus.CHECKING)
            }
            val accessExpiry = runCatching {
                Instant.parse(data.getString("access_expires_at")).epochSecond
            }.getOrDefault(0L)
            val now = Instant.now().epochSecond
            val refreshedBeforeRequest = rollingExpired || accessExpiry < now + 30
            if (refreshedBeforeRequest) refreshAccount()
            requireCurrentAccountSession()
            try {
                request(path, body, data.getString("access_token"))
            } catch (exception: NativeAccessException) {
                if (exception.status != 401 || exception.code != "unauthorized" ||
                    refreshedBeforeRequest
                ) {
                    throw exception
                }
                // Renew once on an unauthorized denial before treating the
                // account session as invalid.
                refreshAccount()
                requireCurrentAccountSession()
                request(path, body, data.getString("access_token"))
            }.also {
                // The session check runs again after the reply, so a session that expired during
                // the call is not reported as a success.
                requireCurrentAccountSession()
            }
        } catch (exception: NativeAccessException) {
            currentCoroutineContext().ensureActive()
            if (terminalAccountFailure(exception.status, exception.code)) {
                invalidateRemote("Вход на этом устройстве завершён. Войдите снова.")
            }
            when {
                accountNeedsConfirmation(exception.status, exception.code) ->
                    suspendForRenewal(
                        accountScope = true,
                        preserveSession = exception.code == "unauthorized"
                    )
                inactiveSubscriptionFailure(exception.status, exception.code) -> {
                    suspendSubscription()
                    accountValidationFailed()
                    throw exception
                }
                else -> {
                    accountValidationFailed()
                    throw exception
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            currentCoroutineContext().ensureActive()
            accountValidationFailed()
            throw exception
        }
    }

    // Fetches the device configuration with the device token. The renewal keeps account scope only
    // when an account is signed in, and "device_access_expired" does not start a new login request
    // on its own.
    private suspend fun deviceConfig(): JSONObject =
        try {
            request("/device/config", bearer = data.getString("device_token"))
        } catch (exception: NativeAccessException) {
            currentCoroutineContext().ensureActive()
            when {
                deviceNeedsConfirmation(exception.status, exception.code) ->
                    suspendForRenewal(
                        accountScope = data.has("refresh_token"),
                        preserveSession =
                            exception.code != "device_access_expired"
                    )
                inactiveSubscriptionFailure(exception.status, exception.code) -> {
                    suspendSubscription()
                    throw exception
                }
                else -> throw exception
            }
        }

    /**
     * Drops the current session but keeps the device and its renewal data, then asks the user
     * to confirm access again. Always ends by throwing [CancellationException].
     */
    private suspend fun suspendForRenewal(accountScope: Boolean, preserveSession: Boolean): Nothing {
        // Without a device id there is nothing to renew, so local data is erased. A valid purchase
        // plan is put back only if the erase succeeded, and a cancellation is thrown.
        val deviceId = data.optString("device_id").takeIf(String::isNotBlank) ?: run {
            val purchasePlan = data.optString("purchase_plan").takeIf(NativePurchaseLinks::validPlan)
            operations.replaceSession {
                if (eraseLocal("Вход на этом устройстве завершён. Войдите снова.") && purchasePlan != null) {
                    data.put("purchase_plan", purchasePlan)
                    store.save(data)
                    updateMetadata()
                }
            }
            throw CancellationException("Native account needs login")
        }
        // The renewal record keeps what a renewed login needs. The mode stays "account" only for
        // an account-scope failure on an account device. The server falls back to
        // preferred_server, and the transport falls back to the VPN's current choice.
        val retainedData = JSONObject()
            .put("device_id", deviceId)
            .put("mode", if (accountScope && data.optString("device_mode") == "account") "account" else "device")
            .put("selected_server", data.optString("selected_server").ifBlank { data.optString("preferred_server") })
            .put("transport", data.optString("preferred_transport").ifBlank { vpn.state.selectedTransport.name })
        // The VPN profile is removed before tokens are dropped. A failure here only changes the
        // final message, so the local data is still cleared.
        val cleanup = runCatching { vpn.forgetProfile(context) }
        // login_request is removed too, so startLoginRequest creates a new request whose purpose
        // is "renew_account" or "renew_device" instead of reusing a plain login.
        listOf(
            "access_token", "refresh_token", "access_expires_at", "session_expires_at", "refresh_request", "device_token",
            "device_access_expires_at", "servers", "availability", "managed_profile_fingerprint", "selected_server",
            "login_request", "account_ui_session", "application_login", "application_skip_activation"
        ).forEach(data::remove)
        data.put("renewal", retainedData)
        store.save(data)
        updateMetadata()
        // Shows the busy state only when a new login request is about to start.
        mutable.value = mutable.value.copy(busy = preserveSession)
        var message = "Подтвердите доступ в браузере. Это устройство и подписка сохранятся."
        // Without a screen, during service restore, no browser request is started and only the
        // message is set.
        if (preserveSession && !restoringServiceAuthority) {
            try {
                startLoginRequest()
            } catch (error: NativeAccessException) {
                // The revoked branch never assigns, because invalidateRemote erases everything and
                // throws.
                message = when {
                    error.status == 410 && error.code == "access_revoked" ->
                        invalidateRemote("Доступ этого устройства отозван. Войдите снова или добавьте новую ссылку.")
                    else -> "Не удалось проверить доступ. Проверьте интернет и нажмите «Подтвердить доступ»."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                message = "Не удалось проверить доступ. Проверьте интернет и нажмите «Подтвердить доступ»."
            }
        }
        if (cleanup.isFailure) {
            message = "Не удалось завершить отключение. Закройте приложение и повторите выход."
        }
        operations.replaceSession {
            loginJob = null
            mutable.value = mutable.value.copy(busy = false, waitingForLogin = false, loginQrUrl = null, message = message)
        }
        // Callers treat this like cancellation: their catch clauses rethrow it, so no general
        // error message replaces the one set above.
        throw CancellationException("Native access needs confirmation")
    }

    // The current server is remembered as preferred_server, and the transport only if none is
    // remembered yet. After a later successful sync, its preferred-server branch uses them to
    // reselect the server. Cleanup failure is reported only after the block has been saved.
    private fun suspendSubscription() {
        val preferredServer = data.optString("selected_server").takeIf(String::isNotBlank)
        preferredServer?.let { data.put("preferred_server", it) }
        if (data.has("preferred_transport").not()) data.put("preferred_transport", vpn.state.selectedTransport.name)
        val cleanup = runCatching { vpn.forgetProfile(context) }
        data.put("subscription_blocked", true)
        data.remove("servers")
        data.remove("availability")
        data.remove("managed_profile_fingerprint")
        data.remove("selected_server")
        store.save(data)
        updateMetadata()
        if (cleanup.isFailure) {
            throw NativeAccessException(
                code = "cleanup_failed",
                message = "Не удалось завершить отключение. Закройте приложение и повторите выход."
            )
        }
    }

    // A device-mode renewal is not used while a purchase or application sign-in is running. For
    // example, a device renewal with purchase_login set returns null, so the purpose becomes
    // "login" and an account session is requested instead.
    private fun loginRenewal(): JSONObject? {
        val retained = data.optJSONObject("renewal") ?: return null
        return retained.takeUnless {
            (data.optBoolean("purchase_login") || data.optBoolean("application_login")) && it.optString("mode") == "device"
        }
    }

    // An absent "provider" key is passed on as null. A non-string value, or a rejection by
    // storedLoginProvider, becomes "invalid_login_provider", which makes handleLoginFailure drop
    // the stored request.
    private fun requestProvider(value: JSONObject): LoginProvider? {
        return try {
            val provider = if (value.has("provider")) {
                val raw = value.get("provider")
                require(raw is String)
                raw
            } else {
                null
            }
            storedLoginProvider(provider)
        } catch (error: Exception) {
            throw NativeAccessException(
                code = "invalid_login_provider",
                message = "Не удалось восстановить способ входа. Выберите его заново."
            )
        }
    }

    // The link asks to return to the app except on TV. Any missing field or rejected link becomes
    // "invalid_login_request", which also drops the stored request.
    private fun requestApprovalUrl(value: JSONObject): String {
        val provider = requestProvider(value)
        return try {
            applicationApprovalUrl(
                value = value.getString("approval_url"),
                requestId = value.getString("request_id"),
                provider = provider,
                returnToAndroid = platform() != "tv"
            )
        } catch (error: Exception) {
            throw NativeAccessException(
                code = "invalid_login_request",
                message = "Не удалось восстановить запрос входа. Начните снова."
            )
        }
    }

    // The purpose is "login" or "renew_" plus the renewal mode. A stored request is reused if its
    // purpose matches, it has not expired, and either no provider was chosen or the same one was.
    // For example, a stored request for provider A is replaced when provider B is chosen.
    // Otherwise /login/start is called with the installation, the device model (at most 100
    // characters) and any renewal.
    private suspend fun startLoginRequest(selected: LoginProvider? = null): JSONObject {
        val renewal = loginRenewal()
        val purpose = renewal?.let { "renew_" + it.getString("mode") } ?: "login"
        val current = data.optJSONObject("login_request")
        // A stored request is reused while it has the same purpose and has not expired.
        val resumable = current != null && current.optString("purpose", "login") == purpose &&
            runCatching { Instant.parse(current.getString("expires_at")).isAfter(Instant.now()) }.getOrDefault(false)
        if (resumable) {
            val provider = requestProvider(checkNotNull(current))
            if (selected == null || provider == selected) return current
        }
        val body = JSONObject()
            .put("installation", data.getString("installation"))
            .put("label", Build.MODEL.take(100))
        renewal?.let {
            body.put("renewal", JSONObject()
                .put("device_id", it.getString("device_id"))
                .put("mode", it.getString("mode")))
        }
        val reply = request("/login/start", body)
        // A reply for any other purpose is rejected before anything is stored.
        if (reply.optString("purpose", "login") != purpose) throw IllegalArgumentException("Unexpected approval purpose")
        // With a chosen provider, the approval link is checked by building it before the provider
        // is recorded. Without one, any provider in the reply is removed, so the plain approval
        // link is used.
        selected?.let {
            val url = reply.getString("approval_url")
            val requestId = reply.getString("request_id")
            applicationApprovalUrl(url, requestId, it)
            reply.put("provider", it.wireValue)
        } ?: reply.remove("provider")
        // The request is stored as not yet opened. Callers set the flag after they show the
        // approval page and save again.
        reply.put("opened", false)
        data.put("login_request", reply)
        store.save(data)
        return reply
    }

    // The local data is erased inside replaceSession, and the cancellation carries no message of
    // its own: eraseLocal has already set it.
    private fun invalidateRemote(message: String): Nothing {
        operations.replaceSession { eraseLocal(message) }
        throw CancellationException("Native access invalidated")
    }

    // Resets to a record that holds only the installation identifier, or a new one if it is blank.
    // Job references are dropped, the VPN profile is forgotten, and the store is cleared and
    // rewritten. Returns true only if both the VPN cleanup and the store steps succeeded.
    // Otherwise the fresh state shows a cleanup failure message instead of the given one.
    private fun eraseLocal(message: String? = null): Boolean {
        dismissTvCheckout()
        loginJob = null
        activeLoginRequestId = null
        accountValidationJob = null
        browserResumeJob = null
        val installation = data.optString("installation").ifBlank { secret() }
        val vpnCleared = runCatching { vpn.forgetProfile(context) }.isSuccess
        data = JSONObject().put("installation", installation)
        val stored = runCatching { store.clear(); store.save(data) }.isSuccess
        val clean = vpnCleared && stored
        mutable.value = AccessState(
            message = if (clean) message else "Не удалось завершить очистку. Закройте приложение и повторите выход.",
        )
        return clean
    }

    private fun acceptApprovedLogin(reply: JSONObject) {
        // The sign-in flags and the plan are read before eraseLocal replaces data, because they
        // are needed afterwards.
        val purchaseLogin = data.optBoolean("purchase_login")
        val applicationLogin = data.optBoolean("application_login")
        val renewalSkipsActivation = applicationLogin && data.optBoolean("application_skip_activation")
        val purchasePlan = data.optString("purchase_plan")
            .takeIf { (purchaseLogin || applicationLogin) && NativePurchaseLinks.validPlan(it) }
        val renewal = loginRenewal()
        val purpose = renewal?.let { "renew_" + it.getString("mode") } ?: "login"
        if (reply.optString("purpose", "login") != purpose) {
            throw IllegalArgumentException("Unexpected approval purpose")
        }
        // The new record starts fresh from the installation identifier, so nothing from the
        // previous session survives beyond what is copied below.
        val approved = JSONObject()
            .put("installation", data.getString("installation"))
        // A device renewal must not return account tokens. Every other purpose must return all
        // three, or getString throws and the login fails without touching stored data.
        if (purpose == "renew_device") {
            if (reply.has("access_token") || reply.has("refresh_token")) {
                throw IllegalArgumentException("Device approval returned account authority")
            }
        } else {
            listOf("access_token", "refresh_token", "access_expires_at").forEach {
                approved.put(it, reply.getString(it))
            }
            reply.optString("session_expires_at").takeIf(String::isNotBlank)?.let {
                approved.put("session_expires_at", it)
            }
        }
        // The renewed device must be the one asked for. The retained server and transport become
        // preferred values, which the next sync uses to reselect a ready server.
        renewal?.let {
            if (reply.getString("device_id") != it.getString("device_id")) {
                throw IllegalArgumentException("Unexpected renewed device")
            }
            listOf("device_id", "device_token", "device_access_expires_at").forEach { key ->
                approved.put(key, reply.getString(key))
            }
            approved.put("device_mode", it.getString("mode"))
            approved.put("preferred_server", it.optString("selected_server"))
            approved.put("preferred_transport", it.optString("transport"))
        }
        purchasePlan?.let { approved.put("purchase_plan", it) }
        var accepted = false
        // Erase and save run as one replacement. If the approved record cannot be saved, the store
        // is cleared and accepted stays false, so no follow-up sync runs.
        operations.replaceSession {
            if (!eraseLocal()) return@replaceSession
            val saved = runCatching { store.save(approved) }.isSuccess
            if (!saved) {
                runCatching { store.clear() }
                mutable.value = AccessState(message = "Не удалось безопасно сохранить вход. Повторите попытку.")
                return@replaceSession
            }
            data = approved
            updateMetadata()
            mutable.value = mutable.value.copy(
                message = if (renewal != null) "Доступ подтверждён. Загружаем серверы." else "Вход выполнен. Загружаем подписку.",
            )
            accepted = true
        }
        if (accepted) {
            // The follow-up sync loads the subscription. Only a plain first sign-in activates this
            // device automatically. An application sign-in with activateDevice = true activates
            // only when the account can open the app and the subscription is "active". Purchase
            // and renewal sign-ins never do.
            operations.launch {
                sync()
                if (renewal == null && !purchaseLogin && !renewalSkipsActivation &&
                    (!applicationLogin || state.value.canOpenApplication && state.value.subscriptionStatus == "active")
                ) {
                    activate()
                }
                if (purchaseLogin) {
                    mutable.value = mutable.value.copy(
                        message = "Вход подтверждён. Нажмите «Продолжить оплату» на странице тарифов.",
                    )
                }
            }
        }
    }

    fun purchase(activity: Context, planId: String) {
        // Unknown plans and repeated taps while another attempt is running are ignored.
        if (!initialized || !NativePurchaseLinks.validPlan(planId)) return
        val activePurchase = purchaseJob
        if (activePurchase?.isActive == true || state.value.busy || state.value.purchaseLoginRequired) return
        dismissTvCheckout()
        // The generation is read right after dismissing, so a dismissal made later while this
        // purchase runs makes it drop its checkout.
        val checkoutGeneration = tvCheckoutGeneration
        purchaseJob = operations.launch {
            mutable.value = mutable.value.copy(
                busy = true,
                message = null,
            )
            try {
                try {
                    // The plan is saved before the sign-in check, so loginForPurchase can continue
                    // with it after a sign-in prompted by purchaseLoginRequired.
                    lock.withLock {
                        // The chosen plan is kept so the purchase can continue after sign-in.
                        data.put("purchase_plan", planId)
                        store.save(data)
                        updateMetadata()
                        if (!state.value.signedIn) {
                            mutable.value = mutable.value.copy(
                                purchaseLoginRequired = true,
                            )
                            return@withLock
                        }
                        val response = accountRequest("/purchase/start", JSONObject().put("plan_id", planId))
                        // The reply must contain exactly these two keys. An extra or missing key
                        // throws IllegalArgumentException and ends with the general message below.
                        require(response.keys().asSequence().toSet() == setOf("checkout_url", "expires_at"))
                        val checkoutUrl = NativePurchaseLinks.checkoutUrl(
                            response.getString("checkout_url"),
                            response.getString("expires_at"),
                        )
                        currentCoroutineContext().ensureActive()
                        // On TV the checkout is shown in state instead of opening a browser, and a
                        // separate job removes it when it expires.
                        if (platform() == "tv") {
                            // A newer generation means the checkout was dismissed in the meantime.
                            if (checkoutGeneration != tvCheckoutGeneration) return@withLock
                            val handoff = TvCheckoutHandoff(checkoutUrl, response.getString("expires_at"))
                            mutable.value = mutable.value.copy(tvCheckout = handoff)
                            tvCheckoutExpiryJob = operations.launch {
                                // Drop the handoff once it expires, unless a newer checkout replaced it.
                                NativeAccessClientPurchaseExpiry(handoff, checkoutGeneration, this@NativeAccessClient).run()
                            }
                        } else {
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    currentCoroutineContext().ensureActive()
                    mutable.value = mutable.value.copy(
                        message = if (e is NativeAccessException) e.message
                        else "Не удалось открыть оплату. Проверьте интернет и попробуйте снова.",
                    )
                }
            } finally {
                // busy is cleared only while the coroutine is still active, so a cancelled attempt
                // does not overwrite state set by whatever cancelled it.
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
    }

    // Safe to call with no checkout shown: it still moves the generation and clears both jobs.
    fun dismissTvCheckout() {
        // Bumping the generation makes any in-flight checkout work ignore its result.
        tvCheckoutGeneration += 1
        tvCheckoutExpiryJob?.cancel()
        tvCheckoutExpiryJob = null
        tvCheckoutRefreshJob?.cancel()
        tvCheckoutRefreshJob = null
        mutable.value = mutable.value.copy(
            tvCheckout = null,
            tvCheckoutRefreshing = false,
        )
    }

    // Runs a sync while the TV checkout stays on screen, and clears the refreshing flag afterwards
    // only if the same checkout is still shown.
    fun refreshTvCheckout() {
        // Only refresh while a TV checkout is shown and no refresh is already running.
        if (!initialized || state.value.tvCheckout == null) return
        val recovering = tvCheckoutRefreshJob
        if (recovering?.isActive == true || state.value.busy) return
        val generation = tvCheckoutGeneration
        mutable.value = mutable.value.copy(
            message = null,
            tvCheckoutRefreshing = true,
        )
        val shared = operations.launch {
            try {
                sync()
            } finally {
                // A dismissed or replaced checkout must not be touched by an old refresh.
                if (currentCoroutineContext().isActive && generation == tvCheckoutGeneration) {
                    mutable.value = mutable.value.copy(tvCheckoutRefreshing = false)
                }
            }
        }
        tvCheckoutRefreshJob = shared
    }

    fun dismissPurchaseLogin() {
        mutable.value = mutable.value.copy(
            purchaseLoginRequired = false,
        )
    }

    fun loginForPurchase(activity: Context) {
        // Sign-in only continues a purchase when a valid plan was saved before.
        if (!initialized || state.value.busy || state.value.waitingForLogin) return
        val planId = data.optString("purchase_plan")
        if (!NativePurchaseLinks.validPlan(planId)) return
        mutable.value = mutable.value.copy(
            purchaseLoginRequired = false,
        )
        login(activity, forPurchase = true)
    }

    // activateDevice is stored as the opposite application_skip_activation flag, which
    // acceptApprovedLogin reads after approval.
    fun loginForApplication(activity: Context, activateDevice: Boolean = false, provider: LoginProvider? = null) {
        if (!initialized) return
        startLogin(activity, forPurchase = false, forApplication = true, activateDevice = activateDevice, provider = provider)
    }

    fun login(activity: Context, forPurchase: Boolean = false) {
        startLogin(activity, forPurchase = forPurchase, forApplication = false, activateDevice = false, provider = null)
    }

    // The purchase intent is cleared unless a sign-in is still running and needs it. The sync then
    // picks up any subscription change from the checkout.
    fun returnFromPurchase() {
        if (!initialized) return
        operations.launch {
            lock.withLock {
                if (loginJob?.isActive != true) {
                    data.remove("purchase_login")
                    data.remove("purchase_plan")
                    store.save(data)
                    updateMetadata()
                }
            }
            sync()
        }
    }

    // The foreground flag is set even when no sync starts. A sync younger than 5 seconds is
    // skipped unless a signed-in account still cannot open the app. For example, with a sync 3
    // seconds ago and access confirmed, nothing runs.
    fun onForeground() {
        foreground = true
        val accessUnconfirmed = state.value.signedIn && !state.value.canOpenApplication
        if (!initialized || foregroundSync?.isActive == true) return
        // Skip a sync made less than 5 seconds ago, unless a signed-in account still lacks access.
        if (!accessUnconfirmed && lastSyncAt?.let { SystemClock.elapsedRealtime() - it } ?: Long.MAX_VALUE < 5_000) return
        foregroundSync = scope.launch {
            try {
                sync()
            } catch (error: CancellationException) {
                // A CancellationException from the renewal or erase paths, while this job is still
                // active, is swallowed because those paths have already set their message. A real
                // cancellation of the job is rethrown by ensureActive.
                coroutineContext.ensureActive()
            }
        }
    }

    fun onBackground() {
        foreground = false
    }

    internal fun close() { scope.cancel(); operations.close() }
    fun clearMessage() { mutable.value = mutable.value.copy(message = null) }

    // Retries only for a signed-in account that still cannot open the app, and never while a retry
    // is running. The CHECKING status shows until sync settles it.
    fun retryAccountValidation() {
        if (!initialized || !state.value.signedIn || state.value.canOpenApplication || accountValidationJob?.isActive == true) return
        mutable.value = mutable.value.copy(
            message = null,
            accountAccessStatus = AccountAccessStatus.CHECKING,
        )
        accountValidationJob = operations.launch { sync() }
    }

    // Only one login job runs at a time. The mode flags are saved before the request is started,
    // so loginRenewal already sees a purchase or application sign-in when it picks the purpose.
    private fun startLogin(activity: Context, forPurchase: Boolean, forApplication: Boolean, activateDevice: Boolean, provider: LoginProvider?) {
        if (loginJob?.isActive == true) {
            return
        }
        activeLoginRequestId = null
        loginJob = operations.launch {
            mutable.value = mutable.value.copy(waitingForLogin = true, message = null, loginProvider = provider)
            try {
                        val started = lock.withLock {
                            // A purchase sign-in requires the saved plan, or require fails and the
                            // error is handled as a login failure. A plain sign-in drops every
                            // purchase and application flag.
                            if (forPurchase) {
                                require(NativePurchaseLinks.validPlan(data.optString("purchase_plan")))
                                data.put("purchase_login", true)
                                data.remove("application_login")
                                data.remove("application_skip_activation")
                            } else if (forApplication) {
                                data.put("application_login", true)
                                data.put("application_skip_activation", !activateDevice)
                                data.remove("purchase_login")
                            } else {
                                data.remove("purchase_plan")
                                data.remove("purchase_login")
                                data.remove("application_login")
                                data.remove("application_skip_activation")
                            }
                            store.save(data)
                            updateMetadata()
                            provider?.let { mutable.value = mutable.value.copy(loginProvider = it) }
                            val request = startLoginRequest(provider)
                            request.put("opened", true)
                            store.save(data)
                            request
                        }
                        activeLoginRequestId = started.getString("request_id")
                        val startedProvider = requestProvider(started)
                        mutable.value = mutable.value.copy(loginProvider = startedProvider)
                        // A sign-in for the app, or one with a provider, uses the built approval
                        // link. Otherwise the server's link is used as given.
                        val url = if (forApplication || startedProvider != null) requestApprovalUrl(started) else started.getString("approval_url")
                        if (platform() != "tv") activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                pollLogin(started)
            } catch (error: CancellationException) {
                        throw error
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                handleLoginFailure(error)
            } finally {
                // Runs only while the job is active, so a cancelled login does not clear flags
                // that a newer one has set.
                if (isActive) mutable.value = mutable.value.copy(waitingForLogin = false, loginQrUrl = null)
            }
        }
    }

    /**
     * Re-open the browser approval page for the stored `login_request`.
     * An expired or missing request is cleared and reported as `login_expired`.
     */
    fun resumeLoginInBrowser(activity: Context) {
        if (!initialized || browserResumeJob?.isActive == true) return

        browserResumeJob = operations.launch {
            try {
                // The request is copied after saving, so the work outside the lock below never
                // touches the shared stored object.
                val request =
                    lock.withLock {
                        val request = data.optJSONObject("login_request")
                        val fresh =
                            request != null &&
                                runCatching { Instant.parse(request.getString("expires_at")).isAfter(Instant.now()) }.getOrDefault(false)
                        if (request == null || !fresh) {
                            loginJob?.cancel()
                            loginJob = null
                            activeLoginRequestId = null
                            data.remove("login_request")
                            store.save(data)
                            mutable.value = mutable.value.copy(waitingForLogin = false, loginQrUrl = null)
                            throw NativeAccessException("login_expired", "Время входа истекло. Начните снова.")
                        }
                        // Builds the approval URL once before the request is marked as opened.
                        requestApprovalUrl(request)
                        request.put("opened", true)
                        store.save(data)
                        JSONObject(request.toString())
                    }
                currentCoroutineContext().ensureActive()
                activeLoginRequestId = request.getString("request_id")
                if (platform() != "tv") {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(requestApprovalUrl(request))))
                }
                // A poller is started only if none is running. A running one keeps its request.
                if (loginJob?.isActive != true) resumeLogin()
            } catch (error: CancellationException) {
                throw error
            } catch (error: NativeAccessException) {
                currentCoroutineContext().ensureActive()
                handleLoginFailure(error)
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(message = "Не удалось открыть браузер. Повторите переход или отмените вход.")
            }
        }
    }

    /**
     * Handle a browser return link by its request_id and wake the login poller.
     * Returns false if the value is not a login return link.
     */
    fun handleLoginReturn(value: String): Boolean {
        // Returns true for every login return link, even one that is ignored. For example, a link
        // for an earlier request id is accepted but changes nothing.
        val requestId = loginReturnRequestId(value) ?: return false
        if (initialized && activeLoginRequestId == requestId) {
            val request = data.optJSONObject("login_request") ?: return true
            // The poller is woken only for the active, stored, opened request that has not expired
            // and still yields an approval link.
            if (
                request.optString("request_id") == requestId &&
                request.optBoolean("opened", true) &&
                runCatching {
                    Instant.parse(request.getString("expires_at")).isAfter(Instant.now()) &&
                        requestApprovalUrl(request).isNotBlank()
                }.getOrDefault(false)
            ) {
                if (loginJob?.isActive != true) resumeLogin()
                loginWake.trySend(requestId)
            }
        }
        return true
    }

    // getJSONObject throws when no request is stored, and that ends as a login failure instead of
    // a silent return.
    private fun resumeLogin() {
        if (loginJob?.isActive == true) return
        loginJob = operations.launch {
            try {
                pollLogin(lock.withLock { data.getJSONObject("login_request") })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                handleLoginFailure(error)
            } finally {
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(waitingForLogin = false, loginQrUrl = null)
                }
            }
        }
    }

    // Handles a failed login: drops the pending login request on provider or request errors,
    // invalidates a revoked device that has a renewal, and otherwise reports the error message.
    private suspend fun handleLoginFailure(e: Exception) {
        if (
            e is NativeAccessException &&
            e.code in setOf("invalid_login_provider", "invalid_login_request")
        ) {
            lock.withLock {
                data.remove("login_request")
                store.save(data)
            }
            activeLoginRequestId = null
            mutable.value = mutable.value.copy(
                waitingForLogin = false,
                busy = false,
                loginQrUrl = null
            )
        }
        // invalidateRemote throws, so for a revoked device under renewal the message below is
        // never set.
        if (e is NativeAccessException && e.status == 410 && e.code == "access_revoked" && data.has("renewal")) {
            invalidateRemote("Доступ этого устройства отозван. Войдите снова или добавьте новую ссылку.")
        }
        // Shown for every other failure. For a provider or request error it comes after the stored
        // request has been dropped.
        mutable.value = mutable.value.copy(message = safeMessage(e))
    }

    // Waits for the user to approve a login in the browser or app, polls the
    // server for the reply, accepts an approved login, and stops with an error
    // when the login expires or the server refuses it.
    private suspend fun pollLogin(started: JSONObject) {

        coroutineContext.ensureActive()

        // A stored provider that is invalid throws here, before any state changes.
        val provider = requestProvider(started)

        val approvalUrl = if (provider != null) {

            requestApprovalUrl(started)

        } else {

            started.getString("approval_url")

        }

        val requestId = started.getString("request_id")

        activeLoginRequestId = requestId

        val current = mutable.value

        // busy is cleared because the wait for approval is shown through waitingForLogin and the
        // message. The QR URL is set only on TV.
        mutable.value = current.copy(

            busy = false,

            waitingForLogin = true,

            message = when {

                provider == LoginProvider.WALLET ->
                    "Подтвердите вход в TON-кошельке, затем вернитесь в Gram VPN."

                provider != null ->
                    "Подтвердите вход через " + provider.displayName + ", затем вернитесь в Gram VPN."

                data.has("renewal") ->
                    "Подтвердите доступ в браузере и вернитесь в приложение."

                else ->
                    "Выберите способ входа в браузере и подтвердите вход в приложение."

            },

            loginProvider = provider,

            loginQrUrl = approvalUrl.takeIf {

                platform() == "tv"

            }

        )

        // The expiry comes from the request itself. A missing or unparseable value throws and ends
        // the login.
        val expiresAt = Instant.parse(started.getString("expires_at"))

        // Each round waits up to 3 seconds for a matching wake, then polls. For example, a browser
        // return after 1 second makes the poll happen at 1 second instead of 3.
        while (Instant.now().isBefore(expiresAt)) {

            withTimeoutOrNull(LOGIN_LONG_POLL_MS) {

                // Wake signals carrying another request id are received and ignored.
                while (loginWake.receive() != requestId) Unit

            }

            if (!Instant.now().isBefore(expiresAt)) break

            val reply = try {

                // The poll runs under the lock and checks that this request is still the active
                // and stored one, so a cancelled or replaced sign-in never polls with stale
                // values.
                lock.withLock {

                    coroutineContext.ensureActive()

                    if (activeLoginRequestId != requestId ||

                        data.optJSONObject("login_request")?.optString("request_id") != requestId) {

                        throw CancellationException("Login request changed")

                    }

                    request(

                        "/login/poll",

                        JSONObject()

                            .put("request_id", requestId)

                            .put(

                                "poll_secret",

                                started.getString("poll_secret")

                            )

                            .put(

                                "installation",

                                data.getString("installation")

                            )

                    )

                }

            } catch (error: CancellationException) {

                throw error

            } catch (error: NativeAccessException) {

                coroutineContext.ensureActive()

                // These codes mean the request can never be approved, so it is dropped and the
                // error ends the login. Any other API error is retried in the next round without a
                // message.
                if (error.code in setOf(

                        "login_expired",

                        "login_consumed",

                        "invalid_installation",

                        "unauthorized",

                        "access_revoked",

                        "renewal_superseded"

                    )

                ) {

                    lock.withLock {

                        data.remove("login_request")

                        store.save(data)

                    }

                    throw error

                }

                continue

            } catch (error: Exception) {

                // Failures other than API errors, such as loss of connection, show a waiting
                // message and keep polling until the request expires.
                coroutineContext.ensureActive()

                mutable.value = mutable.value.copy(

                    message = "Ожидаем подтверждение входа. Проверяем связь с Gram VPN."

                )

                continue

            }

            // Any status other than "approved" keeps polling.
            if (reply.getString("status") == "approved") {

                lock.withLock {

                    coroutineContext.ensureActive()

                    if (activeLoginRequestId != requestId ||

                        data.optJSONObject("login_request")?.optString("request_id") != requestId) {

                        throw CancellationException("Login request changed")

                    }

                    // Acceptance runs under the lock after the same check, so an approval for a
                    // request that was replaced meanwhile is discarded.
                    acceptApprovedLogin(reply)

                }

                return

            }

        }

        // The loop ended because the request expired. Its record is removed so a later resume does
        // not pick it up.
        lock.withLock {

            data.remove("login_request")

            store.save(data)

        }

        throw NativeAccessException(

            "login_expired",

            "Время входа истекло. Начните снова."

        )

    }

    // Stops the poller and any browser resume, and drops the pending request with its sign-in
    // flags. The purchase plan stays, so a purchase can still continue later.
    fun cancelLogin() {
        if (!initialized) return
        activeLoginRequestId = null
        loginJob?.cancel()
        browserResumeJob?.cancel()
        listOf(
            "login_request",
            "purchase_login",
            "application_login",
            "application_skip_activation",
        ).forEach(data::remove)
        // A failed save leaves the cancelled login keys on disk, so waitingForLogin stays
        // true and the provider is kept, letting the user retry the cancellation.
        val saved = runCatching { store.save(data) }.isSuccess
        mutable.value = mutable.value.copy(
            waitingForLogin = !saved,
            message = if (saved) null else "Не удалось сохранить отмену входа. Не завершайте приложение и повторите попытку.",
            loginProvider = if (saved) null else mutable.value.loginProvider,
        )
    }



    // Returns the connection intent version after any disconnect. When the VPN is idle it returns
    // the current version without disconnecting. Otherwise it polls the status 60 times, 100 ms
    // apart (about 6 seconds), and throws "vpn_busy" if the VPN is still not idle. Callers compare
    // the returned version later to decide whether reconnecting is still wanted.
    internal suspend fun disconnectAndWait(): Long {
        if (vpn.state.status !in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) {
            return vpn.connectionIntentVersion
        }
        vpn.disconnect(context)
        val version = vpn.connectionIntentVersion
        repeat(60) {
            if (vpn.state.status !in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) {
                return version
            }
            delay(100)
        }
        throw NativeAccessException("vpn_busy", "Дождитесь отключения VPN.")
    }


    private fun clearDevice() {
        // Local device data is cleared even if the profile could not be removed; the failure is reported afterwards.
        val forgotten = runCatching { vpn.forgetProfile(context) }
        // Removes device, server, block and renewal data but keeps account tokens, so the account
        // stays signed in.
        listOf(
            "device_token", "device_id", "device_mode", "device_access_expires_at",
            "servers", "availability", "managed_profile_fingerprint", "selected_server", "expires_at", "preferred_server", "preferred_transport", "subscription_blocked", "renewal",
        ).forEach(data::remove)
        store.save(data)
        updateMetadata()
        if (forgotten.isFailure) {
            throw NativeAccessException(
                "cleanup_failed",
                "Не удалось завершить отключение. Закройте приложение и повторите выход.",
            )
        }
    }

    // Runs under the lock. Only a successful import drops the managed device data and pending
    // sign-ins, so that state no longer takes precedence over the imported profile. A failed
    // import leaves data untouched, and the VPN's result is returned either way.
    suspend fun importProfile(importContext: Context, uri: Uri): Result<Unit> = operations.run {
        lock.withLock {
            val result = vpn.importProfile(importContext, uri)
            coroutineContext.ensureActive()
            if (result.isSuccess) {
                loginJob?.cancel()
                loginJob = null
                browserResumeJob?.cancel()
                mutable.value = mutable.value.copy(
                    waitingForLogin = false,
                    message = null,
                )
                listOf(
                    "device_token", "device_id", "device_mode", "device_access_expires_at",
                    "servers", "availability", "managed_profile_fingerprint", "selected_server", "preferred_server",
                    "preferred_transport", "subscription_blocked", "renewal",
                    "login_request", "application_login", "application_skip_activation",
                ).forEach(data::remove)
                store.save(data)
                updateMetadata()
            }
            result
        }
    }

    // Registers this device under the account, then waits for the connection to become ready.
    suspend fun activate() {
        operations.run {
            mutable.value = mutable.value.copy(busy = true, message = null)
            try {
                lock.withLock {
                    // A pending renewal has to be confirmed in the browser first.
                    if (data.has("renewal")) throw NativeAccessException("confirmation_required", "Подтвердите доступ в браузере.")
                    // The device is registered through accountRequest, so token refresh and
                    // renewal handling apply. Any running VPN is disconnected before the new
                    // device token is stored.
                    val activation = accountRequest("/devices/activate", JSONObject().put("label", Build.MODEL.take(100)).put("platform", platform()))
                    disconnectAndWait()
                    data.put("device_mode", "account")
                    data.put("device_id", activation.getString("device_id")).put("device_token", activation.getString("device_token"))
                    activation.optString("device_access_expires_at").takeIf(String::isNotBlank)?.let { data.put("device_access_expires_at", it) }
                    store.save(data)
                }
                // The wait runs after the lock is released, because each of its rounds calls sync,
                // which takes the lock itself.
                waitForReady()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(message = safeMessage(error))
            } finally {
                // A cancelled call leaves busy untouched.
                if (currentCoroutineContext().isActive) mutable.value = mutable.value.copy(busy = false)
            }
        }
    }

    fun enroll(value: String) {
        operations.launch {
            mutable.value = mutable.value.copy(
                busy = true,
                message = null
            )
            try {
                // A malformed link fails here, before any request is made, and ends in the general
                // error message.
                val invite = parseInvitation(value)
                lock.withLock {
                    val response = request(
                        "/enroll",
                        JSONObject()
                            .put("invite_token", invite)
                            .put("installation", data.getString("installation"))
                            .put("platform", platform())
                    )
                    // The old device is replaced only after the server has accepted the
                    // invitation. Pending sign-ins are stopped and the previous device data is
                    // cleared before the new one is stored in "device" mode.
                    disconnectAndWait()
                    loginJob?.cancel()
                    loginJob = null
                    browserResumeJob?.cancel()
                    mutable.value = mutable.value.copy(loginQrUrl = null, waitingForLogin = false)
                    data.remove("login_request")
                    data.remove("application_login")
                    data.remove("application_skip_activation")
                    clearDevice()
                    data.put("device_mode", "device")
                    data.put("device_id", response.getString("device_id"))
                        .put("device_token", response.getString("device_token"))
                    response.optString("device_access_expires_at")
                        .takeIf(String::isNotBlank)
                        ?.let { data.put("device_access_expires_at", it) }
                    store.save(data)
                }
                // The message depends on whether any server is listed after waiting, not on
                // whether one is ready.
                waitForReady()
                mutable.value = mutable.value.copy(
                    message = if (state.value.servers.isEmpty()) {
                        "Устройство добавлено. Готовим персональный доступ."
                    } else {
                        "Устройство добавлено. Можно подключаться."
                    }
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(
                    message = safeMessage(error)
                )
            } finally {
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(
                        busy = false
                    )
                }
            }
        }
    }

    // Accepts only https://<host>/connect/#invite=<43-character token>.
    internal fun parseInvitation(value: String): String {
        // Any other scheme, host, port, path or query fails require with IllegalArgumentException.
        // The token must be 43 characters from the URL-safe Base64 alphabet.
        val uri = Uri.parse(value.trim())
        require(
            uri.scheme == "https" && uri.host == "access-portal.example" &&
                uri.authority == "access-portal.example" && uri.port == -1 &&
                uri.path == "/connect/" && uri.query == null
        )
        val fragment = checkNotNull(uri.fragment) { "missing invitation" }
        require(fragment.startsWith("invite="))
        val token = fragment.removePrefix("invite=")
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        return token
    }

    // Polls up to 12 times, a second apart, until a server is ready or the device token is gone.
    private suspend fun waitForReady() {
        // Each round is a sync followed by a 1 second pause, so the wait is about 12 seconds plus
        // sync time. It also stops as soon as the device token disappears, for example after a
        // renewal or block.
        repeat(12) {
            sync()
            if (state.value.servers.any { it.readiness == "ready" } || !data.has("device_token")) return
            delay(1_000)
        }
    }

    /** Refreshes account, device and server state under the lock and handles its failures. */
    // showLimit lets it show the message for a selected server that is not ready; the service's
    // restore loop has no screen and passes false.
    suspend fun sync(showLimit: Boolean = true) = operations.run {
        if (!initialized) return@run
        lock.withLock {
            // The time is recorded even when a renewal is pending or the sync fails, so the 5 and
            // 15 second throttles count attempts, not successes.
            lastSyncAt = SystemClock.elapsedRealtime()
            // While a renewal is pending nothing is fetched, because no valid tokens remain until
            // it is confirmed.
            if (data.has("renewal")) return@withLock
            try {
                if (data.has("refresh_token")) {
                    val response = accountRequest("/me")
                    val account = response.getJSONObject("account")
                    val subscription = account.getJSONObject("subscription")
                    // A different account id drops the purchase intent and the UI session id.
                    // updateMetadata then creates a new session id, which also dismisses any TV
                    // checkout from the previous account.
                    account.optString("id").takeIf(String::isNotBlank)?.let { accountId ->
                        val previous = data.optString("account_id")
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
                    // A null subscription expiry removes the stored value instead of storing the
                    // text "null".
                    if (subscription.isNull("expires_at")) data.remove("expires_at") else data.put("expires_at", subscription.getString("expires_at"))
                    val activePlan = response.optJSONObject("active_plan")
                    if (activePlan != null && subscription.getString("status") == "active") {
                        // The plan is parsed first and stored only if parsing succeeds. A failure
                        // reaches the general catch below.
                        PlanCatalogParser.terms(activePlan)
                        data.put("active_plan", activePlan)
                    } else data.remove("active_plan")
                    store.save(data)
                    // Passing true marks the account as confirmed by the server for
                    // nextAccountAccessStatus.
                    updateMetadata(true)
                }
                if (!data.has("device_token")) return@withLock
                val config = deviceConfig()
                // A successful config lifts any subscription block set by suspendSubscription.
                data.put("expires_at", config.getString("expires_at"))
                    .remove("subscription_blocked")
                config.optString("device_access_expires_at").takeIf(String::isNotBlank)?.let {
                    data.put("device_access_expires_at", it)
                }
                val readyProfile = config.getString("status") == "ready"
                val parsedConfig = JSONObject().put("servers", config.optJSONArray("servers") ?: JSONArray())
                    .also { rebuilt -> config.optJSONArray("availability")?.let { rebuilt.put("availability", it) } }
                val servers = nativeServerChoices(parsedConfig)
                // A "ready" status with no ready server throws IllegalArgumentException, which
                // ends in the general catch and its offline fallback.
                if (readyProfile) require(servers.any { it.readiness == "ready" })
                // Confirmation is recorded only after the config has been checked, so
                // publishConnectionRegistry starts exposing profiles for this token from the
                // updateMetadata call below.
                confirmedProfileAuthority = connectionAuthority()
                // Records when this authority last had a ready BYPASS server while the app could
                // open. restoreOfflineBypass reads this after a later failed sync.
                if ((state.value.canOpenApplication) && servers.any {
                        VpnTransport.BYPASS in it.protocols &&
                            it.readiness == "ready"
                    }
                ) {
                    data.put("offline_bypass_authority", confirmedProfileAuthority)
                        .put("offline_bypass_confirmed_at", System.currentTimeMillis())
                }
                data.put("servers", parsedConfig.getJSONArray("servers"))
                if (parsedConfig.has("availability")) {
                    data.put("availability", parsedConfig.getJSONArray("availability"))
                } else {
                    data.remove("availability")
                }
                store.save(data)
                updateMetadata()
                val active = vpn.state.status in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)
                val selected = data.optString("selected_server")
                // After a renewal or block the selection was removed and preferred values kept.
                // For example, with preferred_server "b" not ready and "c" ready, "c" is selected.
                // The preferred transport is used if the server offers it, otherwise the server's
                // first protocol, and the preferred values are removed only after selection
                // succeeds.
                val preferredReady = readyProfile && selected.isBlank() && !active
                if (preferredReady) {
                    // Falls back to the first ready server when the preferred one is not ready
                    val server = servers.firstOrNull { it.id == data.optString("preferred_server") && it.readiness == "ready" }
                        ?: servers.firstOrNull { it.readiness == "ready" }
                        ?: return@withLock
                    // A missing or unknown stored transport defaults to HYSTERIA2.
                    val transport = runCatching { VpnTransport.valueOf(data.optString("preferred_transport")) }
                        .getOrDefault(VpnTransport.HYSTERIA2)
                    selectLocked(server.id, if (transport in server.protocols) transport else server.protocols.first())
                    data.remove("preferred_server")
                    data.remove("preferred_transport")
                    store.save(data)
                    return@withLock
                }
                // The selected profile is applied again only while the VPN is idle. selectLocked
                // returns early when nothing has changed.
                if (readyProfile && servers.any { it.id == selected && it.readiness == "ready" }) {
                    if (!active) {
                        selectLocked(selected, vpn.state.selectedTransport)
                        return@withLock
                    }
                }
                // Only callers with a screen get this message, and never while the VPN is running.
                if (showLimit && !active && !state.value.selectedServerReady) {
                    mutable.value = mutable.value.copy(
                        message = if (servers.any { it.readiness == "ready" }) {
                            "Выбранный сервер временно недоступен. Выберите другой сервер."
                        } else {
                            "Доступ готовится на VPN-серверах. Готовые подключения появятся автоматически."
                        },
                    )
                }
            } catch (error: NativeAccessException) {
                // API errors show the server's message and mark validation as failed. Renewal and
                // erase paths do not get here, because they throw CancellationException.
                coroutineContext.ensureActive()
                accountValidationFailed()
                mutable.value = mutable.value.copy(message = safeMessage(error))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure, such as no connection or a bad reply, may fall back to the
                // cached bypass record. The connection message is shown only if some access is
                // still stored.
                coroutineContext.ensureActive()
                accountValidationFailed()
                restoreOfflineBypass()
                if (data.has("device_token") || data.has("refresh_token")) {
                    mutable.value = mutable.value.copy(
                        message = "Нет связи с Gram VPN. Сохранённый доступ остаётся на устройстве.",
                    )
                }
            }
        }
    }

    // When cachedBypassAccess accepts the stored record for the current authority, that authority
    // counts as confirmed again, so its profiles are published without a successful sync.
    private fun restoreOfflineBypass() {
        val currentBypassAuthority = connectionAuthority()
        if (!cachedBypassAccess(data, currentBypassAuthority)) return
        confirmedProfileAuthority = currentBypassAuthority
        updateMetadata(accountConfirmed = true)
    }

    // Only a signed-in account that still cannot open the app gets RETRY_REQUIRED. Other states
    // are left alone.
    private fun accountValidationFailed() {
        if (state.value.signedIn && !state.value.canOpenApplication) {
            mutable.value = mutable.value.copy(
                accountAccessStatus = AccountAccessStatus.RETRY_REQUIRED,
            )
        }
    }

    // Must be called while holding the lock. It reads the server's raw profile from the stored
    // list and its name and protocols from the published state. Every check runs before the
    // profile is applied, and a failure in managedProfile throws before the selection or
    // fingerprint is saved.
    private suspend fun selectLocked(id: String, selectedTransport: VpnTransport) {
        val array = data.optJSONArray("servers") ?: throw NativeAccessException("no_access", "Добавьте доступ.")
        var server: JSONObject? = null
        for (i in 0 until array.length()) if (array.getJSONObject(i).getString("id") == id) server = array.getJSONObject(i)
        val selected = server ?: throw NativeAccessException("no_server", "Сервер недоступен.")
        val serverState = state.value.servers.first { it.id == id }
        if (!serverState.protocols.contains(selectedTransport)) {
            throw NativeAccessException("protocol_unavailable", "На этом сервере выбранный протокол недоступен.")
        }
        if (serverState.readiness != "ready") {
            throw NativeAccessException("no_server", "Сервер временно недоступен. Выберите другой сервер.")
        }
        val managedText = selected.getJSONObject("profile").toString()
        val managedFingerprint = managedProfileFingerprint(id, serverState.name, managedText, selectedTransport)
        // The same profile is already applied with this transport.
        if (data.optString("managed_profile_fingerprint") == managedFingerprint &&
            data.optString("selected_server") == id &&
            vpn.state.profileName == serverState.name &&
            vpn.state.selectedTransport == selectedTransport
        ) return
        vpn.managedProfile(context, serverState.name, managedText, selectedTransport).getOrThrow()
        data.put("selected_server", id)
        data.put("managed_profile_fingerprint", managedFingerprint)
        store.save(data)
        updateMetadata()
    }

    // The intent version is read when called, and the selection is dropped if it moved before the
    // lock was taken.
    fun selectServer(id: String) {
        val intentVersion = vpn.connectionIntentVersion
        operations.launch {
        lock.withLock {
            if (intentVersion != vpn.connectionIntentVersion) return@launch
            mutable.value = mutable.value.copy(busy = true)
            try {
                val serverState = state.value.servers.firstOrNull {
                    it.id == id && it.readiness == "ready" && it.protocols.isNotEmpty()
                } ?: throw NativeAccessException("no_server", "Сервер временно недоступен. Выберите другой сервер.")
                // In automatic mode the active transport wins, then the selected one; otherwise the server's first protocol.
                val selectedProtocol = if (vpn.state.connectionMode == VpnConnectionMode.AUTO) {
                    vpn.state.activeTransport?.takeIf { it in serverState.protocols }
                        ?: vpn.state.selectedTransport.takeIf { it in serverState.protocols }
                } else {
                    vpn.state.selectedTransport.takeIf { it in serverState.protocols }
                } ?: serverState.protocols.first()
                // Choosing a server switches to MANUAL mode. The VPN reconnects only if it was
                // connected before and no newer intent has come since the disconnect.
                val wasConnected = vpn.state.status == VpnStatus.CONNECTED
                val disconnectVersion = disconnectAndWait()
                data.put("connection_mode", VpnConnectionMode.MANUAL.name)
                store.save(data)
                vpn.selectConnectionMode(VpnConnectionMode.MANUAL)
                selectLocked(id, selectedProtocol)
                if (wasConnected && disconnectVersion == vpn.connectionIntentVersion) {
                    vpn.connect(context)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                currentCoroutineContext().ensureActive()
                mutable.value = mutable.value.copy(busy = false, message = safeMessage(error))
            } finally {
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
        }
    }

    fun selectTransport(value: VpnTransport) {
        val connectionIntentVersion = vpn.connectionIntentVersion
        operations.launch {
            lock.withLock {
                // A newer connection intent supersedes this selection.
                if (connectionIntentVersion != vpn.connectionIntentVersion) return@withLock
                // Three cases. With no server resolved for manual selection, the transport is
                // applied directly, but only if the VPN lists it as available. A resolved server
                // that is not ready gets a message. A ready server is selected again with the new
                // transport.
                val runtimeServer = serverForManualTransport(vpn.state, state.value.selectedServer)
                if (runtimeServer == null) {
                    if (value in vpn.state.availableTransports) {
                        mutable.value = mutable.value.copy(busy = true)
                        try {
                            val wasConnected = vpn.state.status == VpnStatus.CONNECTED
                            val disconnectVersion = disconnectAndWait()
                            data.put("connection_mode", VpnConnectionMode.MANUAL.name)
                            store.save(data)
                            vpn.selectConnectionMode(VpnConnectionMode.MANUAL)
                            vpn.selectTransport(value)
                            if (wasConnected && disconnectVersion == vpn.connectionIntentVersion) {
                                vpn.connect(context)
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            currentCoroutineContext().ensureActive()
                            mutable.value = mutable.value.copy(message = safeMessage(e))
                        } finally {
                            if (currentCoroutineContext().isActive) {
                                mutable.value = mutable.value.copy(busy = false)
                            }
                        }
                    }
                } else if (state.value.servers.none { it.id == runtimeServer && it.readiness == "ready" }) {
                    mutable.value = mutable.value.copy(
                        message = "Выбранный сервер временно недоступен. Выберите другой сервер.",
                    )
                } else {
                    mutable.value = mutable.value.copy(busy = true)
                    try {
                        val wasConnected = vpn.state.status == VpnStatus.CONNECTED
                        val disconnectVersion = disconnectAndWait()
                        data.put("connection_mode", VpnConnectionMode.MANUAL.name)
                        store.save(data)
                        vpn.selectConnectionMode(VpnConnectionMode.MANUAL)
                        selectLocked(runtimeServer, value)
                        if (wasConnected && disconnectVersion == vpn.connectionIntentVersion) {
                            vpn.connect(context)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        currentCoroutineContext().ensureActive()
                        mutable.value = mutable.value.copy(message = safeMessage(e))
                    } finally {
                        if (currentCoroutineContext().isActive) {
                            mutable.value = mutable.value.copy(busy = false)
                        }
                    }
                }
            }
        }
    }

    fun logout() {
        // The access token is read at call time, before either lambda runs, so it is still there
        // for the remote sign-out after eraseLocal has replaced data.
        val token = data.optString("access_token").ifBlank { null }
        operations.logout(
            {
                eraseLocal()
            },
            {
                NativeAccessClientLogout(token, this).run()
            },
        )
    }

    // Server-provided messages are shown as they are. Any other exception is replaced with a
    // general text, so its internal details never reach the UI.
    internal fun safeMessage(error: Exception): String = when (error) {
        is NativeAccessException -> error.message ?: "Не удалось выполнить действие."
        else -> "Не удалось подключить доступ. Проверьте ссылку и интернет."
    }

    /**
     * Maps a failure that escaped [sync] to the message it leaves. sync reports its own request
     * failures, so only cancellations get here (a renewal or wipe that already set its message,
     * or the loop itself stopping), which leave none, and unexpected failures.
     */
    private fun syncFailureEffect(error: Throwable): String? =
        (error as? Exception)?.takeUnless { it is CancellationException }?.let(::safeMessage)

    // A null message leaves the current message as it is.
    private fun applySyncEffect(message: String?) {
        if (message != null) mutable.value = mutable.value.copy(message = message)
    }
}
