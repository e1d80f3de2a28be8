/*
 * MainActivity hosts the Compose interface, routes incoming links, and runs the Android permission
 * and result flows for connecting the VPN, installing updates, scanning QR codes and importing
 * profile documents. Each external flow first records the current account session in a pending
 * field, and its result callback acts only if that session is still the open one, so results that
 * arrive after logout or an account change are dropped. A VPN connection takes these steps in
 * order: system VPN consent, then notification permission on Android 13 and later, then a single
 * connect. onCreate restores the saved pending markers, starts a protection refresh loop,
 * initializes access, handles the launch link, and then builds either the TV or the phone layout.
 */
package io.prirofen.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.prirofen.android.access.LoginProvider
import io.prirofen.android.access.NativeAccess
import io.prirofen.android.access.NativePlans
import io.prirofen.android.access.NativePurchaseLinks
import io.prirofen.android.access.canConnectVpn
import io.prirofen.android.device.isTelevision
import io.prirofen.android.diagnostics.ConnectionDiagnostics
import io.prirofen.android.diagnostics.DiagnosticReport
import io.prirofen.android.ui.GramAccountGate
import io.prirofen.android.ui.GramAppRoutingPage
import io.prirofen.android.ui.GramScreen
import io.prirofen.android.ui.GramTariffsPage
import io.prirofen.android.ui.GramTheme
import io.prirofen.android.ui.GramTvCheckoutDialog
import io.prirofen.android.ui.GramTvPlansDialog
import io.prirofen.android.ui.GramTvScreen
import io.prirofen.android.update.AppUpdater
import io.prirofen.android.update.AppUpdates
import io.prirofen.android.update.UpdateDialog
import io.prirofen.android.vpn.AppRouting
import io.prirofen.android.vpn.ConnectionHaptics
import io.prirofen.android.vpn.ServerLatencyMonitor
import io.prirofen.android.vpn.VpnRuntime
import io.prirofen.android.vpn.VpnStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned first in onCreate because the update watcher, the update dialog and the install
     * callbacks all read it; onResume checks that it is initialized before calling it.
     */
    internal lateinit var updates: AppUpdater
    /**
     * Created lazily, on the first disconnect press.
     */
    private val connectionHaptics by lazy { ConnectionHaptics(this) }
    /**
     * Held as Compose state, so the invitation LaunchedEffect keyed on it restarts whenever a new
     * invitation is stored or the value is cleared.
     */
    internal var deferredInvitation by mutableStateOf<String?>(null)
    /**
     * True only while the unknown-sources settings screen opened by requestUpdateInstallation is
     * in front. It is saved in the instance bundle, so the result callback still acts after the
     * activity is recreated.
     */
    private var pendingInstallPermission = false
    /**
     * Holds a snapshot of VpnRuntime.connectionIntentVersion taken when the request is made. It is
     * cleared on denial and after the connect step, and if the runtime version has changed in the
     * meantime the request is dropped. It is not saved across recreation, so a consent result that
     * arrives after recreation finds null and does nothing.
     */
    private var pendingVpnIntentVersion: Long? = null
    private var pendingVpnAccount: String? = null
    private var pendingScanAccount: String? = null
    private var pendingDocumentAccount: String? = null
    /**
     * Incremented on each approved purchase return and passed to both screens, so they can react
     * to a new return even when the access state looks the same.
     */
    private var purchaseReturnRevision by mutableIntStateOf(0)

    /**
     * Null whenever the account cannot open the application, so every pending flow checked against
     * it fails while the gate is closed.
     */
    private val accountSession: String?
        get() = NativeAccess.state.value.takeIf { it.canOpenApplication }?.accountUiSession

    /**
     * Returns false for a null captured session, and also when the current session is null. For
     * example, a session "s1" captured before a scan, followed by a logout, makes accountSession
     * null, so "s1" no longer matches and the scan result is dropped.
     */
    internal fun belongsToAccount(session: String?) =
        session?.let { it == accountSession } ?: false

    /**
     * Clears every pending marker and the stored link before NativeAccess.logout, so no callback
     * or deferred invitation can act for the account that is leaving. Clearing intent data keeps
     * the link from being handled again.
     */
    internal fun logout() {
        pendingVpnIntentVersion = null
        pendingVpnAccount = null
        pendingScanAccount = null
        pendingDocumentAccount = null
        deferredInvitation = null
        intent?.data = null
        NativeAccess.logout()
    }
    /**
     * The result code is ignored. The install ability is checked again on return, and the flag
     * ensures that only a launch from requestUpdateInstallation leads to install or failure
     * handling.
     */
    private val installPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (pendingInstallPermission) {
            pendingInstallPermission = false
            if (packageManager.canRequestPackageInstalls()) updates.prepareInstall()
            else updates.installationUnavailable()
        }
    }
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val session = pendingScanAccount
        pendingScanAccount = null
        if (belongsToAccount(session)) result.contents?.let(NativeAccess::enroll)
    }
    /**
     * Runs whether or not the permission was granted; connectReadyVpn makes its own checks again.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        connectReadyVpn()
    }
    /**
     * Any result other than RESULT_OK means consent was refused. Dropping the version then keeps
     * any later callback from connecting.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startAuthorizedVpn() else pendingVpnIntentVersion = null
    }

    /**
     * Passes true to check, unlike the call in onResume, which passes no argument.
     */
    internal fun checkUpdates() = updates.check(true)

    /**
     * Installs directly when the package may already request installs. Otherwise it opens this
     * package's unknown-sources settings. If launching that screen throws for any reason, the flag
     * is reset and the install is reported as unavailable.
     */
    internal fun requestUpdateInstallation() {
        if (packageManager.canRequestPackageInstalls()) {
            updates.prepareInstall()
            return
        }
        pendingInstallPermission = true
        try {
            installPermission.launch(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            )
        } catch (e: Exception) {
            pendingInstallPermission = false
            updates.installationUnavailable()
        }
    }

    /**
     * On each return to the foreground, this checks for updates when possible, tells access the
     * app is visible, refreshes system protection state and refreshes app routing in a coroutine
     * tied to the lifecycle.
     */
    override fun onResume() {
        super.onResume()
        if (::updates.isInitialized) updates.check()
        NativeAccess.onForeground()
        VpnRuntime.refreshSystemProtection()
        lifecycleScope.launch(block = RefreshRoutingOnResumeCoroutine(this))
    }

    override fun onStop() {
        // Access is told the app is going to the background before the superclass stops the
        // activity.
        NativeAccess.onBackground()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the install, scan and document markers are saved. The VPN markers are not, so a VPN
        // request in progress is abandoned if the activity is recreated.
        outState.putBoolean(STATE_PENDING_UPDATE_PERMISSION, pendingInstallPermission)
        outState.putString(STATE_PENDING_SCAN_ACCOUNT, pendingScanAccount)
        outState.putString(STATE_PENDING_DOCUMENT_ACCOUNT, pendingDocumentAccount)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later code, such as logout clearing intent data, works
        // on the newest link and not on the launch link.
        setIntent(intent)
        handleAccessIntent(intent)
    }

    /**
     * Checks the link in a fixed order: first a purchase return, then a login return on the open
     * host, then an invitation. Links of the first two kinds are always consumed by clearing the
     * intent data.
     */
    private fun handleAccessIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // returnAction gives null for links that are not purchase returns. A refused return is
        // consumed but changes nothing.
        NativePurchaseLinks.returnAction(data.toString())?.let { approved ->
            intent.data = null
            if (approved) {
                purchaseReturnRevision++
                NativeAccess.returnFromPurchase()
            }
            return
        }
        // runCatching is needed because queryParameterNames throws for opaque, non-hierarchical
        // URIs; such links are treated as not being login returns.
        if (data.scheme == "prirofen" && data.host == "open" &&
            runCatching { data.queryParameterNames.contains("login") }.getOrDefault(false)
        ) {
            NativeAccess.handleLoginReturn(data.toString())
            intent.data = null
            return
        }
        // For the open host the invitation is the url query parameter, which may be missing and so
        // null. Any other link is taken whole as its string form.
        val invitation = if (data.scheme == "prirofen" && data.host == "open") {
            data.getQueryParameter("url")
        } else {
            data.toString()
        }
        // A valid invitation is kept on the intent until it can be applied.
        if (invitation != null && runCatching { NativeAccess.parseInvitation(invitation) }.isSuccess) {
            deferredInvitation = invitation
            return
        }
        // A link that fits no case, or whose invitation fails to parse, is consumed so it is not
        // handled again.
        intent.data = null
    }

    /**
     * Reached after VPN consent, or directly when no consent screen is needed. If notification
     * permission is missing on Android 13 or later, it requests the permission and returns; the
     * connect then continues from the notificationPermission callback.
     */
    private fun startAuthorizedVpn() {
        if (!belongsToAccount(pendingVpnAccount)) return
        val intentVersion = pendingVpnIntentVersion ?: return
        if (intentVersion != VpnRuntime.connectionIntentVersion) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        connectReadyVpn()
    }

    /**
     * This also runs after the notification prompt, whether or not the permission was granted, so
     * it repeats the account and version checks. It then clears pendingVpnIntentVersion, so each request
     * connects at most once. A null pendingVpnIntentVersion never equals the current version, so a
     * cleared request stops here.
     */
    private fun connectReadyVpn() {
        if (!belongsToAccount(pendingVpnAccount)) return
        if (pendingVpnIntentVersion != VpnRuntime.connectionIntentVersion) return
        pendingVpnIntentVersion = null
        val access = NativeAccess.state.value
        if (access.canOpenApplication && canConnectVpn(access, VpnRuntime.state.value)) {
            NativeAccess.connect(this)
        }
    }

    /**
     * Returns early unless access and the current VPN state allow a connection. The account and
     * version are recorded before any launch so the callbacks can validate them. A null
     * permissionIntent means consent is already held, so the consent screen is skipped.
     */
    internal fun requestVpn() {
        val access = NativeAccess.state.value
        if (!access.canOpenApplication || !canConnectVpn(access, VpnRuntime.state.value)) return
        val preparation = VpnRuntime.permissionIntent(this)
        pendingVpnAccount = accountSession
        pendingVpnIntentVersion = VpnRuntime.connectionIntentVersion
        if (preparation != null) vpnPermission.launch(preparation)
        else startAuthorizedVpn()
    }

    /**
     * The pending markers are restored before the launch link is handled and the UI is built, so
     * callbacks delivered after recreation still find their sessions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = AppUpdates.initialize(this)
        pendingInstallPermission = savedInstanceState?.getBoolean(
            STATE_PENDING_UPDATE_PERMISSION,
        ) ?: false
        pendingScanAccount = savedInstanceState?.getString(STATE_PENDING_SCAN_ACCOUNT)
        pendingDocumentAccount = savedInstanceState?.getString(STATE_PENDING_DOCUMENT_ACCOUNT)
        // This loop runs only while the activity is resumed. While connected it refreshes
        // protection every 30 s; otherwise it checks the status every 60 s. A connection made just
        // after a check can therefore wait up to 90 s for its first refresh from the loop, though
        // onResume also refreshes.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    if (VpnRuntime.state.value.status == VpnStatus.CONNECTED) {
                        delay(30_000)
                        VpnRuntime.refreshSystemProtection()
                    } else {
                        delay(60_000)
                    }
                }
            }
        }
        // Access is initialized before handleAccessIntent, which calls into NativeAccess.
        NativeAccess.initialize(this)
        lifecycleScope.launch { UpdateStateWatcher(this@MainActivity).watch() }
        handleAccessIntent(intent)
        enableEdgeToEdge()
        setContent {
            val context = this
            // Computed once per composition lifetime, because the device type does not change.
            val television = remember { isTelevision(context) }
            val vpn by VpnRuntime.state.collectAsStateWithLifecycle()
            // The State object is kept alongside its delegated value so the helper effects can
            // read the latest access state each time they run, instead of a value captured at
            // launch.
            val accessState = NativeAccess.state.collectAsStateWithLifecycle()
            val access by accessState
            val planCatalog by NativePlans.state.collectAsStateWithLifecycle()
            val updateState by updates.state.collectAsStateWithLifecycle()
            val appRouting by AppRouting.state.collectAsStateWithLifecycle()
            val scope = rememberCoroutineScope()
            val latencyMonitor = remember { ServerLatencyMonitor(context) }
            val serverLatency by latencyMonitor.state.collectAsStateWithLifecycle()
            // Set by the server list callbacks of either screen. Because the latency effect is
            // keyed on this and on access, it restarts when the list is shown or hidden or access
            // changes.
            val serverListVisible = remember { mutableStateOf(false) }
            LaunchedEffect(serverListVisible.value, access.canOpenApplication) {
                LatencyRepeatOnLifecycle(this@MainActivity, serverListVisible, accessState, latencyMonitor).run()
            }
            val appearance = remember {
                context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            }
            // Defaults to dark when nothing is stored. rememberSaveable keeps the choice across
            // recreation, and the toggle callbacks write it to the preference.
            val darkTheme = rememberSaveable { mutableStateOf(appearance.getBoolean("dark", true)) }
            // Runs after every successful recomposition and reapplies the transparent bar style
            // that matches the current theme to both the status bar and the navigation bar.
            SideEffect {
                val style = if (darkTheme.value) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(style, style)
            }
            // These three are keyed on the session and on canOpenApplication, so import progress,
            // messages and diagnostics reset when the account changes or the gate closes.
            val profileImportInProgress =
                remember(access.accountUiSession, access.canOpenApplication) { mutableStateOf(false) }
            val userMessage =
                remember(access.accountUiSession, access.canOpenApplication) { mutableStateOf<String?>(null) }
            val diagnosticsReport =
                remember(access.accountUiSession, access.canOpenApplication) { mutableStateOf<DiagnosticReport?>(null) }
            // This falls back from VPN settings to wireless settings. If neither can be opened, a
            // message is shown through userMessage, which also serves as the general
            // error dialog.
            val openVpnSettings: () -> Unit = {
                try {
                    startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                } catch (e: ActivityNotFoundException) {
                    try {
                        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    } catch (e: ActivityNotFoundException) {
                        userMessage.value =
                            "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0438 \u043d\u0430\u0439\u0434\u0438\u0442\u0435 \u0440\u0430\u0437\u0434\u0435\u043b VPN."
                    }
                }
            }
            val openLicenses: () -> Unit = {
                startActivity(Intent(context, LicensesActivity::class.java))
            }
            // The haptics helper receives the disconnect call as a block and runs it as part of
            // handling the press.
            val disconnectVpn: () -> Unit = {
                connectionHaptics.disconnectPressed { VpnRuntime.disconnect(context) }
            }
            // The marker is cleared before the check. A null uri, which comes from a cancelled
            // pick, or an account mismatch skips the import. The import runs in the composition
            // scope and reports its results through the shared progress and message states.
            val profileDocumentPicker =
                rememberLauncherForActivityResult(ProfileDocumentPicker.contract) { uri ->
                    val session = pendingDocumentAccount
                    pendingDocumentAccount = null
                    if (uri != null && belongsToAccount(session)) scope.launch {
                        ProfileDocumentPicker.importDocument(
                            activity = this@MainActivity,
                            session = session,
                            uri = uri,
                            importInProgress = profileImportInProgress,
                            importMessage = userMessage,
                        )
                    }
                }
            // Applies an invitation that arrived by link once the account can open the app.
            LaunchedEffect(access.canOpenApplication, deferredInvitation) {
                DeferredInvitationEnroller(this@MainActivity, accessState).run()
            }
            GramTheme(darkTheme.value) {
                GramAccountGate(
                    access,
                    darkTheme.value,
                    vpn.status,
                    { provider: LoginProvider -> NativeAccess.loginForApplication(context, false, provider) },
                    RetryAccountValidationAction(NativeAccess)::invoke,
                    { NativeAccess.resumeLoginInBrowser(context) },
                    CancelLoginReference(NativeAccess),
                    LogoutAction(this@MainActivity)::invoke,
                    CheckUpdatesReference(this@MainActivity),
                    openLicenses,
                    disconnectVpn,
                    vpn.systemAlwaysOn == true || vpn.systemLockdown == true,
                    openVpnSettings,
                    television,
                ) {
                    // TV devices get the TV screen with plan and checkout dialogs; every other
                    // device gets the phone screen.
                    if (television) {
                        // Saveable, so an open plans dialog survives recreation.
                        val plansVisible = rememberSaveable { mutableStateOf(false) }
                        GramTvScreen(
                            vpn,
                            access,
                            darkTheme.value,
                            { NativeAccess.login(context) },
                            LogoutFromTvAccountAction(this@MainActivity)::invoke,
                            CancelLoginAction(NativeAccess)::invoke,
                            { scope.launch(block = ActivateCoroutine()) },
                            SelectServerReference(NativeAccess),
                            RequestVpnReference(this@MainActivity),
                            disconnectVpn,
                            SelectTransportFromTvReference(NativeAccess),
                            SelectConnectionModeReference(NativeAccess),
                            { enabled: Boolean ->
                                darkTheme.value = enabled
                                // apply writes asynchronously, and the in-memory theme state
                                // changes at once.
                                appearance.edit().putBoolean("dark", enabled).apply()
                            },
                            ClearErrorReference(VpnRuntime),
                            ClearMessageReference(NativeAccess),
                            openLicenses,
                            openVpnSettings,
                            {
                                plansVisible.value = true
                                NativePlans.ensureLoaded()
                            },
                            CheckUpdatesAction(this@MainActivity)::invoke,
                            profileImportInProgress.value,
                            serverLatency,
                            { visible: Boolean -> serverListVisible.value = visible },
                            purchaseReturnRevision,
                        )
                        // The plans dialog is hidden while a checkout exists, so the checkout
                        // dialog takes its place. Both dismiss paths also close the plans flag, so
                        // the plans dialog does not come back when the checkout ends.
                        if (plansVisible.value && access.tvCheckout == null) {
                            GramTvPlansDialog(
                                planCatalog,
                                access,
                                RefreshPlansReference(NativePlans),
                                { planId: String -> NativeAccess.purchase(context, planId) },
                                {
                                    NativeAccess.dismissTvCheckout()
                                    plansVisible.value = false
                                },
                            )
                        }
                        access.tvCheckout?.let { checkout ->
                            GramTvCheckoutDialog(
                                checkout,
                                access.busy || access.tvCheckoutRefreshing,
                                access.message,
                                RefreshTvCheckoutAction(NativeAccess)::invoke,
                                {
                                    NativeAccess.dismissTvCheckout()
                                    plansVisible.value = false
                                },
                                access.subscriptionStatus,
                                access.expiresAt,
                            )
                        }
                        // On TV the shared message is shown in a dialog here; the phone screen
                        // gets it as a parameter and shows it there.
                        if (userMessage.value != null) {
                            AlertDialog(
                                onDismissRequest = { userMessage.value = null },
                                confirmButton = {
                                    TextButton(onClick = { userMessage.value = null }, content = acknowledgeButtonContent)
                                },
                                title = appTitleContent,
                                text = { Text(userMessage.value ?: "") },
                            )
                        }
                    } else {
                        // Takes the first case that matches. For example, when the routing state
                        // is not loading, has no error and has three saved exclusions, the summary
                        // is "3".
                        val routingSummary = when {
                            appRouting.loading -> "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026"
                            appRouting.errorMessage != null -> "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c"
                            appRouting.savedExcluded.isEmpty() -> "\u041d\u0435\u0442"
                            else -> appRouting.savedExcluded.size.toString()
                        }
                        GramScreen(
                            vpn,
                            access,
                            { NativeAccess.login(context) },
                            LogoutFromSettingsAction(this@MainActivity)::invoke,
                            CancelLoginPromptAction(NativeAccess)::invoke,
                            { scope.launch { ActivateAccessAction().run() } },
                            SelectServerAction(NativeAccess)::invoke,
                            {
                                // Gives null when there is no clip, when the clip has no items, or
                                // when the first item has no text, and in that case a message is
                                // shown instead of enrolling.
                                val text = getSystemService(ClipboardManager::class.java)?.primaryClip
                                    ?.takeIf { it.itemCount > 0 }
                                    ?.getItemAt(0)
                                    ?.text
                                    ?.toString()
                                if (text != null) {
                                    NativeAccess.enroll(text)
                                } else {
                                    userMessage.value =
                                        "\u0412 \u0431\u0443\u0444\u0435\u0440\u0435 \u043d\u0435\u0442 \u0441\u0441\u044b\u043b\u043a\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f."
                                }
                            },
                            EnrollReference(NativeAccess),
                            {
                                // The session is recorded before the scanner launches, so the
                                // result callback can check it.
                                pendingScanAccount = accountSession
                                scanner.launch(
                                    ScanOptions()
                                        .setDesiredBarcodeFormats("QR_CODE")
                                        .setPrompt("QR-\u043a\u043e\u0434 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f Gram VPN")
                                        .setBeepEnabled(false)
                                        .setOrientationLocked(false)
                                )
                            },
                            ClearMessageFunction(NativeAccess),
                            darkTheme.value,
                            profileImportInProgress.value,
                            userMessage.value,
                            { userMessage.value = null },
                            { requestVpn() },
                            disconnectVpn,
                            SelectTransportFromPhoneReference(NativeAccess),
                            {
                                // The session is recorded before the picker launches, so the
                                // picker callback can check it.
                                pendingDocumentAccount = accountSession
                                profileDocumentPicker.launch(ProfileDocumentPicker.mimeTypes())
                            },
                            { enabled: Boolean ->
                                darkTheme.value = enabled
                                appearance.edit().putBoolean("dark", enabled).apply()
                            },
                            ClearErrorFunction(VpnRuntime),
                            openLicenses,
                            CheckUpdatesFunction(this@MainActivity),
                            { onDetailVisible ->
                                LaunchedEffect(Unit, block = EnsureLoadedCoroutine())
                                GramTariffsPage(
                                    planCatalog,
                                    access,
                                    RefreshPlansAction(NativePlans)::invoke,
                                    { NativeAccess.login(context) },
                                    { planId: String -> NativeAccess.purchase(context, planId) },
                                    CancelLoginFromTariffsAction(NativeAccess)::invoke,
                                    onDetailVisible,
                                )
                            },
                            purchaseReturnRevision,
                            SelectConnectionModeFunction(NativeAccess),
                            diagnosticsReport.value,
                            {
                                // The report is built at once from the current snapshots of VPN
                                // state, access state and environment.
                                diagnosticsReport.value = ConnectionDiagnostics.createReport(
                                    VpnRuntime.state.value,
                                    NativeAccess.state.value,
                                    ConnectionDiagnostics.getEnvironment(context),
                                )
                            },
                            { report: DiagnosticReport ->
                                try {
                                    // The plain-text report is sent through a system chooser. If
                                    // no activity can handle it, the error is shown through the
                                    // shared message dialog.
                                    val share = Intent(Intent.ACTION_SEND)
                                    share.type = "text/plain"
                                    share.putExtra(
                                        Intent.EXTRA_SUBJECT,
                                        "Gram VPN \u2014 \u0434\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430 " +
                                            report.caseId,
                                    )
                                    share.putExtra(Intent.EXTRA_TEXT, report.text)
                                    startActivity(
                                        Intent.createChooser(
                                            share,
                                            "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u043e\u0442\u0447\u0451\u0442\u043e\u043c",
                                        ),
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    userMessage.value =
                                        "\u041d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u043e\u0442\u0447\u0451\u0442\u0430."
                                }
                            },
                            openVpnSettings,
                            { onBack ->
                                LaunchedEffect(Unit, block = RefreshRoutingOnPageOpenCoroutine(this@MainActivity))
                                GramAppRoutingPage(
                                    appRouting,
                                    vpn,
                                    vpn.systemLockdown,
                                    onBack,
                                    ToggleRoutingReference(AppRouting),
                                    DiscardDraftReference(AppRouting),
                                    { scope.launch(block = ApplyRoutingCoroutine(this@MainActivity)) },
                                    ClearDraftReference(AppRouting),
                                    openVpnSettings,
                                    AppRouting::dismissError,
                                )
                            },
                            serverLatency,
                            { visible: Boolean -> serverListVisible.value = visible },
                            routingSummary,
                        )
                    }
                    // Shown on both TV and phone whenever access flags that a purchase needs
                    // login. Its title depends on renewalAccount and its text on invitedAccess.
                    if (access.purchaseLoginRequired) {
                        AlertDialog(
                            onDismissRequest = DismissPurchaseLoginReference(NativeAccess),
                            confirmButton = {
                                TextButton(onClick = { NativeAccess.loginForPurchase(context) }) {
                                    Text("\u0412\u043e\u0439\u0442\u0438")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = DismissPurchaseLoginReference(NativeAccess)) {
                                    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
                                }
                            },
                            title = {
                                Text(
                                    if (access.renewalAccount) {
                                        "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0432\u0445\u043e\u0434 \u0434\u043b\u044f \u043e\u043f\u043b\u0430\u0442\u044b"
                                    } else {
                                        "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0434\u043b\u044f \u043e\u043f\u043b\u0430\u0442\u044b"
                                    },
                                )
                            },
                            text = {
                                Text(
                                    if (access.invitedAccess) {
                                        "\u0414\u043e\u0441\u0442\u0443\u043f \u043f\u043e \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044e \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0443 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438. \u0414\u043b\u044f \u043f\u043e\u043a\u0443\u043f\u043a\u0438 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0441\u0432\u043e\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442. \u041f\u043e\u0441\u043b\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f \u0432\u0445\u043e\u0434\u0430 \u043e\u043d \u0437\u0430\u043c\u0435\u043d\u0438\u0442 \u0434\u043e\u0441\u0442\u0443\u043f \u043f\u043e \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044e \u043d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435. \u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0442\u0430\u0440\u0438\u0444 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0441\u044f."
                                    } else {
                                        "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0441\u0432\u043e\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u0432 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0435. \u0417\u0430\u0442\u0435\u043c \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0432 \u0440\u0430\u0437\u0434\u0435\u043b \u00ab\u0422\u0430\u0440\u0438\u0444\u044b\u00bb \u0438 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435 \u043e\u043f\u043b\u0430\u0442\u0443. \u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0442\u0430\u0440\u0438\u0444 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0441\u044f."
                                    },
                                )
                            },
                        )
                    }
                }
                // Placed inside the theme but after the account gate, so update prompts are
                // composed whatever the gate is showing.
                UpdateDialog(
                    updateState,
                    DismissUpdateAction(updates)::invoke,
                    DownloadUpdateAction(updates)::invoke,
                    { requestUpdateInstallation() },
                    { updates.check(true) },
                )
            }
        }
    }

    /**
     * Keys for the pending markers stored in the saved instance bundle.
     */
    companion object {
        private const val STATE_PENDING_UPDATE_PERMISSION = "pending_update_permission"
        private const val STATE_PENDING_SCAN_ACCOUNT = "pending_scan_account"
        private const val STATE_PENDING_DOCUMENT_ACCOUNT = "pending_document_account"
    }
}
