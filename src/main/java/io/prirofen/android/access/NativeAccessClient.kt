package io.prirofen.android.access

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class NativeAccessClient(
    private val transportFactory: (Context) -> NativeControlTransport = { NativeControlApi(it) },
    private val vpn: NativeAccessVpn = RuntimeNativeAccessVpn,
    private val periodicSync: Boolean = true,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val syncIntervalMillis: Long = 45_000,
    private val televisionDetector: (Context) -> Boolean = { context ->
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
) {
    private val mutable = MutableStateFlow(AccessState())
    val state: StateFlow<AccessState> = mutable.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val operations = AccessSessionOperations(dispatcher)
    private val lock = Mutex()
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    private var transport: NativeControlTransport? = null
    private var data = JSONObject()
    private var initialized = false
    private var initializedForUi = false
    private var confirmedProfileAuthority: String? = null
    private var restoringServiceAuthority = false
    private var foreground = false
    private var lastSyncAt: Long? = null
    private var foregroundSync: Job? = null
    private val loginWake = Channel<String>(Channel.CONFLATED)
    private var loginJob: Job? = null
    private var browserResumeJob: Job? = null
    private var activeLoginRequestId: String? = null
    private var accountValidationJob: Job? = null
    private var tvCheckoutExpiryJob: Job? = null
    private var tvCheckoutRefreshJob: Job? = null
    private var tvCheckoutGeneration = 0L
    private var purchaseJob: Job? = null

    private fun platform() = if (televisionDetector(context)) "tv" else "android"
    // 32 random bytes in URL-safe Base64 with no padding or line breaks always give a 43-character
    // string.
    private fun secret() = ByteArray(32).also(SecureRandom()::nextBytes)
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    @Synchronized
    fun initialize(value: Context, restoreOnly: Boolean = false) {
        // A repeated call never reloads the store. It can only upgrade a restore-only start to UI
        // mode once, so a pending login is resumed at most through this path.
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
        // An unreadable store is treated as empty, so a new installation value is generated and
        // saved over it below.
        data = runCatching { store.load() }.getOrElse { JSONObject() }
        // The installation value is created once and persisted, so it stays the same across later
        // starts.
        if (!data.has("installation")) {
            data.put("installation", secret())
            store.save(data)
        }
        initialized = true
        updateMetadata()
        if (!restoreOnly) {
            initializedForUi = true
            resumeSavedLoginForUi()
        }
        if (periodicSync) scope.launch {
            if (restoreOnly) {
                restoringServiceAuthority = true
                try {
                    // The restore-only loop ends when the flag is cleared elsewhere or an
                    // operation blocks. The finally block clears the flag even on cancellation.
                    while (isActive && restoringServiceAuthority && !operations.isBlocking) {
                        // recoverCatching also captures an exception thrown while mapping or
                        // applying the failure effect, so the loop keeps running.
                        runCatching { sync(showLimit = false) }
                            .recoverCatching { syncFailureEffect(it).let(::applySyncEffect) }
                        delay(syncIntervalMillis)
                    }
                } finally {
                    restoringServiceAuthority = false
                }
                return@launch
            }
            while (isActive) {
                // Without a refresh token, or while an operation blocks, the tick is skipped, but
                // the loop keeps its interval.
                if (!operations.isBlocking && data.optString("refresh_token").isNotBlank()) {
                    runCatching { sync(showLimit = true) }
                        .recoverCatching { syncFailureEffect(it).let(::applySyncEffect) }
                }
                delay(syncIntervalMillis)
            }
        }
    }

    private fun resumeSavedLoginForUi() {
        if (loginJob?.isActive == true) return
        val pending = data.optJSONObject("login_request") ?: return
        // A pending request without an "opened" field counts as opened and is resumed.
        if (pending.optBoolean("opened", true)) resumeLogin()
    }

    private fun accountUiSession(): String {
        val current = data.optString("account_ui_session")
        // A stored session is reused only if it parses as a UUID and prints back identically. Any
        // other value is replaced and saved.
        if (
            runCatching { UUID.fromString(current).toString() == current }
                .getOrDefault(false)
        ) return current
        return UUID.randomUUID().toString().also {
            data.put("account_ui_session", it)
            store.save(data)
        }
    }

    private fun updateMetadata(accountConfirmed: Boolean = false) {
        val servers = nativeServerChoices(data)
        // A pending renewal means the account is not treated as signed in, even with a refresh
        // token.
        val hasAccount = data.optString("refresh_token").let { it.isNotBlank() && !data.has("renewal") }
        val session = hasAccount.let { if (it) accountUiSession() else null }
        // An open TV checkout belongs to one account session and is dismissed once that session is
        // gone or replaced.
        if (mutable.value.tvCheckout != null && (!hasAccount || session != mutable.value.accountUiSession)) {
            dismissTvCheckout()
        }
        val status = nextAccountAccessStatus(
            hasAccount = hasAccount,
            sameAccount = session == mutable.value.accountUiSession,
            previous = mutable.value.accountAccessStatus,
            confirmed = accountConfirmed
        )
        val currentPlanState = hasAccount.let { if (it) data.optString("subscription_status", "unknown") else "unknown" }
        // Plan terms are read only for an active plan. A parse failure leaves them null rather
        // than failing the update.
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
            selectedServerId = data.optString("selected_server").ifBlank { null },
            subscriptionState = currentPlanState,
            planTerms = currentPlanTerms,
            entitlementKnown = data.has("renewal"), temporaryGrant = data.optJSONObject("renewal")?.optString("mode") == "account",
            deviceLimited = data.optBoolean("subscription_blocked"),
            accountId = hasAccount.let { if (it) data.optString("account_id").ifBlank { null } else null },
            purchaseDraftPlanId = data.optString("purchase_plan").takeIf(NativePurchaseLinks::validPlan),
            currentDeviceLimited = data.has("device_id") && data.optString("device_mode") != "account",
            currentDeviceReady = data.has("device_token"),
            serverLimited = !data.has("device_token") || servers.any {
                it.id == data.optString("selected_server") && it.readiness == "ready"
            },
            accountAccessStatus = status,
            accountUiSession = session, loginRequestKind = runCatching { data.optJSONObject("login_request")?.let(::requestProvider) }.getOrNull()
        )
        publishConnectionRegistry()
    }

    // The SHA-256 digest of the device token is printed as 64 lowercase hex characters. A blank or
    // missing token gives null.
    internal fun connectionAuthority(): String? = data.optString("device_token")
        .ifBlank { null }
        ?.toByteArray()
        ?.let { MessageDigest.getInstance("SHA-256").digest(it) }
        ?.joinToString("") { "%02x".format(it) }

}
