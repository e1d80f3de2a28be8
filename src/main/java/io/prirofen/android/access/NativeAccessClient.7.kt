package io.prirofen.android.access

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient {
    private lateinit var context: Context
    private lateinit var store: SecureAccessStore
    /**
     * Jobs run on the main thread, so the generation counter and job fields are read and written
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val operations = AccessSessionOperations(scope)
    private val mutable = MutableStateFlow(AccessState())
    private var data = JSONObject()
    private val lock = Mutex()

    val state: StateFlow<AccessState> = mutable.asStateFlow()
    private var initialized = false
    private var tvCheckoutExpiryJob: Job? = null
    private var tvCheckoutGeneration = 0L
    private var tvCheckoutRefreshJob: Job? = null
    private var purchaseJob: Job? = null

    fun purchase(activity: Context, planId: String) {
        // Unknown plans and repeated taps while another attempt is running are ignored.
        if (!initialized || !NativePurchaseLinks.validPlan(planId)) return
        val activePurchase = purchaseJob
        // A pending sign-in prompt counts as a running attempt, so no second request starts.
        if (activePurchase?.isActive == true || state.value.busy || state.value.waitingForLogin) return
        dismissTvCheckout()
        // Captured after the dismissal above, so any later dismissal or new purchase makes this
        // attempt stale.
        val checkoutGeneration = tvCheckoutGeneration
        purchaseJob = operations.launch {
            mutable.value = mutable.value.copy(
                busy = true,
                purchaseError = null,
            )
            try {
                try {
                    // The plan write, store save and request run under the lock, so two writers
                    // never change data at the same time.
                    lock.withLock {
                        // The chosen plan is kept so the purchase can continue after sign-in.
                        data.put("purchase_plan", planId)
                        store.save(data)
                        updateMetadata()
                        if (!state.value.signedIn) {
                            mutable.value = mutable.value.copy(
                                waitingForLogin = true,
                            )
                            // Leaving here skips the request; the finally block still clears busy.
                            return@withLock
                        }
                        val response = accountRequest("/purchase/start", JSONObject().put("plan_id", planId))
                        // Any extra or missing field fails here and is shown as the generic error
                        // message.
                        require(response.keys().asSequence().toSet() == setOf("checkout_url", "expires_at"))
                        val checkoutUrl = NativePurchaseLinks.checkoutUrl(
                            response.getString("checkout_url"),
                            response.getString("expires_at"),
                        )
                        // A cancelled purchase must not go on to open the browser or show a TV
                        // handoff after the network call.
                        currentCoroutineContext().ensureActive()
                        if (platform() == "tv") {
                            // A newer generation means the checkout was dismissed in the meantime.
                            if (checkoutGeneration != tvCheckoutGeneration) return@withLock
                            val handoff = TvCheckoutHandoff(checkoutUrl, response.getString("expires_at"))
                            mutable.value = mutable.value.copy(tvCheckout = handoff)
                            tvCheckoutExpiryJob = operations.launch {
                                // Drop the handoff once it expires, unless a newer checkout replaced it.
                                delay(Instant.parse(handoff.expiresAt).toEpochMilli() - System.currentTimeMillis())
                                if (checkoutGeneration == tvCheckoutGeneration) {
                                    mutable.value = mutable.value.copy(tvCheckout = null)
                                }
                            }
                        } else {
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so a cancelled purchase is not reported to the user
                    // as a purchase error.
                    throw cancelled
                } catch (e: Exception) {
                    // A cancelled job stops here instead of writing an error into state.
                    currentCoroutineContext().ensureActive()
                    mutable.value = mutable.value.copy(
                        purchaseError = if (e is NativeAccessException) e.message
                        else "Не удалось открыть оплату. Проверьте интернет и попробуйте снова.",
                    )
                }
            } finally {
                // Only a job that is still active clears busy, so a cancelled job changes no state
                // here.
                if (currentCoroutineContext().isActive) {
                    mutable.value = mutable.value.copy(busy = false)
                }
            }
        }
    }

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

    fun refreshTvCheckout() {
        // Only refresh while a TV checkout is shown and no refresh is already running.
        if (!initialized || state.value.tvCheckout == null) return
        val recovering = tvCheckoutRefreshJob
        // A running purchase also blocks a refresh, since it may replace the checkout.
        if (recovering?.isActive == true || state.value.busy) return
        val generation = tvCheckoutGeneration
        mutable.value = mutable.value.copy(
            purchaseError = null,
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
        // The job is kept so dismissTvCheckout can cancel it.
        tvCheckoutRefreshJob = shared
    }

    fun dismissPurchaseLogin() {
        mutable.value = mutable.value.copy(
            waitingForLogin = false,
        )
    }

    fun loginForPurchase(activity: Context) {
        // Sign-in only continues a purchase when a valid plan was saved before.
        if (!initialized || state.value.busy || state.value.waitingForLogin) return
        val planId = data.optString("purchase_plan")
        if (!NativePurchaseLinks.validPlan(planId)) return
        mutable.value = mutable.value.copy(
            waitingForLogin = false,
        )
        login(activity, forPurchase = true)
    }

}
