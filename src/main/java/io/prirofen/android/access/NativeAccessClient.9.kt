package io.prirofen.android.access

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeAccessClient private constructor(
    private val scope: CoroutineScope,
    private val operations: AccessSessionOperations,
    private var data: JSONObject,
) {
    private lateinit var store: SecureAccessStore
    private var loginJob: Job? = null
    private var activeLoginRequestId: String? = null

    private val mutable = MutableStateFlow(AccessState(metadata = metadata()))
    private val lock = Mutex()

    private fun startLogin(activity: Context, forPurchase: Boolean, forApplication: Boolean, activateDevice: Boolean, provider: LoginProvider?) {
        // Only one login runs at a time; a call while a login job is active does nothing.
        if (loginJob?.isActive == true) {
            return
        }
        activeLoginRequestId = null
        loginJob = operations.launch {
            mutable.value = mutable.value.copy(loginPending = true, error = null, loginProvider = provider)
            try {
                        // The flag changes and both saves run under the lock. Purchase login keeps
                        // purchase_plan, application login keeps it but clears purchase_login, and
                        // plain login removes every flag.
                        val started = lock.withLock {
                            if (forPurchase) {
                                // An invalid plan throws here, before anything is saved, and is
                                // reported through handleLoginFailure.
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
                        // Application or provider logins use requestApprovalUrl; otherwise the
                        // request's own approval_url is opened.
                        val url = if (forApplication || startedProvider != null) requestApprovalUrl(started) else started.getString("approval_url")
                        // On TV no browser is opened, but polling still runs.
                        if (platform() != "tv") activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                pollLogin(started)
            } catch (error: CancellationException) {
                        throw error
            } catch (error: Exception) {
                // If the job was cancelled meanwhile, this throws instead of reporting the error.
                coroutineContext.ensureActive()
                handleLoginFailure(error)
            } finally {
                // A cancelled job leaves the pending flags for whoever cancelled it.
                if (isActive) mutable.value = mutable.value.copy(loginPending = false, awaitingApproval = false, approvalUrl = null)
            }
        }
    }

}
