/*
 * Process-wide owner of VPN state. It publishes a StateFlow for observers, loads the stored
 * profile and resume intent once, and coordinates import, connect, disconnect and service restore
 * with the attached PriroFenService. Checks and writes that must agree are made under
 * operationLock. sessionGeneration is raised whenever an attempt starts or is invalidated, so work
 * tied to an older number is refused by currentSession and withSession. The managed flag chooses
 * whether connection options come from the managed registry or from the single imported profile.
 * Every state change passes through update, which applies the session-timing rule.
 */
package io.prirofen.android.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock

import androidx.core.content.ContextCompat

import io.prirofen.android.diagnostics.DiagnosticEvents

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * BYPASS is the only transport left out of automatic candidates and out of the default available
 * set.
 */
fun VpnTransport.automaticEligible(): Boolean = this != VpnTransport.BYPASS

object VpnRuntime {
    private val mutableState = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = mutableState.asStateFlow()

    /**
     * Set by attachService. Cleared by detachService only for the same instance, so a late detach
     * from an old service cannot clear a newer one.
     */
    @Volatile
    internal var activeService: PriroFenService? = null

    @Volatile
    private var managed = false

    @Volatile
    private var importing = false

    @Volatile
    private var registry: ManagedConnectionRegistry? = null

    @Volatile
    private var applicationContext: Context? = null
    private var resumeStore: VpnResumeStore? = null
    /**
     * In-memory copy of the last persisted intent. persistResume replaces it before writing, so it
     * is updated even when the write fails.
     */
    private var resumeIntent = VpnResumeIntent()

    @Volatile
    private var initialized = false

    internal var repository: ProfileRepository? = null
        private set
    /**
     * True from beginServiceRestore until completeServiceRestore succeeds, finishServiceRestore
     * runs for the current generation, or the service detaches. While it is set, connect, new
     * restores and idle configuration changes are refused.
     */
    private var restoring = false
    /**
     * Generation counter for connection attempts. Any holder of an older number is treated as
     * stale by currentSession and withSession.
     */
    private var sessionGeneration = 0L
    /**
     * Last confirmed key for the imported profile, held only in memory. It is cleared when the
     * registry authority changes or the profile is cleared.
     */
    private var importedLastWorking: ConnectionKey? = null
    private var profileGeneration = 0L
    private val operationLock = Any()
    /**
     * Statuses treated as a session in progress; DISCONNECTED and ERROR count as idle.
     */
    private val activeStatuses = setOf(VpnStatus.CONNECTING, VpnStatus.CONNECTED, VpnStatus.DISCONNECTING)
    @Volatile
    internal var startupFailure: String? = null

    /**
     * Guarded by the object monitor, not operationLock. Because initialized is set before the
     * profile is read, a failed read is not retried by later calls; the state goes to ERROR
     * instead.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        applicationContext = appContext
        val store = VpnResumeStore(appContext)
        resumeStore = store
        resumeIntent = store.load()
        repository = ProfileRepository(appContext)
        initialized = true
        runCatching { repository!!.load() }
            .onSuccess { profile ->
                update {
                    it.copy(
                        profileName = profile?.name,
                        availableTransports = profile?.transportTags?.keys ?: VpnTransport.entries
                            .filter(VpnTransport::automaticEligible).toSet(),
                        selectedTransport = profile?.selectedTransport ?: it.selectedTransport
                    )
                }
            }
            .onFailure { fail("Не удалось прочитать профиль. Импортируйте его ещё раз.") }
    }

    /**
     * Runs on the IO dispatcher. Setting importing under the lock makes a second import, or an
     * import during a session or in managed mode, fail at once. The finally block clears importing
     * on every path.
     */
    suspend fun importProfile(context: Context, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            initialize(context)
            synchronized(operationLock) {
                if (state.value.status in activeStatuses || importing || registry != null) {
                    throw ProfileException("Удалите ключ входа перед импортом другого файла.")
                }
                importing = true
            }
            try {
                val profileName = uri.displayName(context).ifBlank { "Импортированный профиль" }
                // Asks for one byte more than the limit, so the check below can tell a file
                // exactly at the limit from a larger one.
                val bytes = context.contentResolver.openInputStream(uri)
                    ?.use { stream -> stream.readImportBytes(MAX_CLIENT_IMPORT_BYTES.toInt() + 1) }
                    ?: throw ProfileException("Не удалось прочитать выбранный файл.")
                if (bytes.size > MAX_CLIENT_IMPORT_BYTES.toInt()) {
                    throw ProfileException("Файл должен быть не больше 4 МБ.")
                }
                val bytesText = bytes.decodeToString()
                // Any parse error is replaced by one generic ProfileException, and its original
                // cause is not kept.
                val variants = runCatching { parseClientImport(bytesText, profileName) }
                    .onFailure { throw ProfileException("Выберите файл .tl или полную ссылку http(s).") }
                    .getOrThrow()
                // Variants that fail validation are dropped without error. Exactly one must
                // remain, since both none and several are rejected below.
                val importedVariants = variants.mapNotNull { variant ->
                    runCatching { parseAndValidate(variant.json) }
                        .map { variant to it }
                        .getOrNull()
                }
                if (importedVariants.isEmpty()) throw ProfileException("В файле нет поддерживаемых протоколов.")
                if (importedVariants.size > 1) {
                    throw ProfileException("В файле несколько серверов. Авторизуйте VPN, чтобы восстановить его на устройстве.")
                }
                val (variant, validated) = importedVariants.single()
                val importedProfile = repository!!.save(variant.name, validated.normalizedJson)
                // State changes only after the save succeeds. It becomes DISCONNECTED with the new
                // name and clears any earlier error.
                update {
                    it.copy(
                        status = VpnStatus.DISCONNECTED,
                        profileName = variant.name,
                        availableTransports = importedProfile.transportTags.keys,
                        errorMessage = null
                    )
                }
            } finally {
                importing = false
            }
        }
    }

    /**
     * Checks that the caller is still active while holding the lock, so a cancelled caller saves
     * nothing. The save and the state update happen under the same lock as connect, so a connect
     * cannot start between them. The call fails if the saved profile lacks the requested
     * transport.
     */
    suspend fun managedProfile(
        context: Context,
        name: String,
        json: String,
        transport: VpnTransport
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val callerContext = currentCoroutineContext()
        runCatching {
            initialize(context)
            synchronized(operationLock) {
                callerContext.ensureActive()
                if (state.value.status in activeStatuses || importing) {
                    throw ProfileException("Сначала отключите VPN.")
                }
                val importedProfile = repository!!.save(name, json, transport)
                require(transport in importedProfile.transportTags)
                update {
                    it.copy(
                        status = VpnStatus.DISCONNECTED,
                        profileName = name,
                        selectedTransport = transport,
                        errorMessage = null,
                        serverName = name,
                        availableTransports = importedProfile.transportTags.keys
                    )
                }
            }
        }
    }

    /**
     * Raising both generations makes every outstanding session stale. A failure to persist the
     * ACCESS stop is ignored so clearing still completes. Status is not changed here; only profile
     * and server fields are cleared.
     */
    fun clearManagedProfile() = synchronized(operationLock) {
        profileGeneration += 1
        sessionGeneration += 1
        registry = null
        managed = false
        importedLastWorking = null
        runCatching { persistResume(VpnResumeIntent(stop = ResumeStop.ACCESS)) }
        DiagnosticEvents.clear()
        repository?.clear()
        update {
            it.copy(
                profileName = null,
                errorMessage = null,
                serverName = null,
                connectionMode = VpnConnectionMode.MANUAL,
                activeServerId = null,
                activeTransport = null
            )
        }
    }

    /**
     * Passing null leaves managed mode. A change of authority discards the imported last-working
     * key. A non-null registry records MANAGED as the source, with its authority as the binding.
     */
    internal fun configureManagedConnection(value: ManagedConnectionRegistry?) {
        synchronized(operationLock) {
            managed = value != null
            if (registry?.authority != value?.authority) importedLastWorking = null
            registry = value
            value?.let { rememberConfigured(ResumeSource.MANAGED, it.authority) }
        }
    }

    /**
     * Runs block only when the VPN is idle: disconnected or failed, no service attached, and no
     * import or restore running. Returns whether block ran.
     */
    fun updateConfigurationIfIdle(block: () -> Unit) = synchronized(operationLock) {
        if (state.value.status in setOf(VpnStatus.DISCONNECTED, VpnStatus.ERROR) && activeService == null && !importing && !restoring) {
            block(); true
        } else false
    }

    fun refreshSystemProtection() {
        // Without an attached service, both system protection flags become unknown (null).
        activeService?.refreshSystemProtection() ?: update { it.copy(systemAlwaysOn = null, systemLockdown = null) }
    }

    internal fun attachService(service: PriroFenService) = synchronized(operationLock) { activeService = service }

    /**
     * Runs action under the lock only if this exact instance is still the attached service.
     * Returns false without running it otherwise.
     */
    internal fun withServiceOwnership(
        service: PriroFenService,
        action: () -> Unit
    ): Boolean = synchronized(operationLock) {
        if (activeService !== service) return false
        action()
        true
    }

    internal fun detachService(service: PriroFenService) = synchronized(operationLock) {
        if (activeService === service) {
            activeService = null
            // A restore cannot finish without its service, so restoring is dropped together with
            // the service.
            restoring = false
            update { it.copy(systemAlwaysOn = null, systemLockdown = null) }
        }
    }

    /**
     * Returns null if a restore or import is running or the policy refuses. Otherwise it starts a
     * new generation and returns it with a snapshot of the intent for completeServiceRestore to
     * compare.
     */
    internal fun beginServiceRestore(
        systemAlwaysOn: Boolean,
        userUnlocked: Boolean
    ): Pair<Long, VpnResumeIntent>? =
        synchronized(operationLock) {
            if (restoring || importing || !canRestoreVpn(resumeIntent, systemAlwaysOn, userUnlocked)) return null
            restoring = true; sessionGeneration += 1
            val generation = sessionGeneration
            // Passing through DISCONNECTED first makes the timing rule drop any carried start
            // time. Without it, a CONNECTED or CONNECTING previous state would keep its old
            // timestamp into this new attempt.
            update { it.copy(status = VpnStatus.DISCONNECTED) }
            update {
                it.copy(
                    status = VpnStatus.CONNECTING,
                    downloadBytes = 0L,
                    uploadBytes = 0L,
                    errorMessage = null,
                    connectionPhase = VpnConnectionPhase.STARTING,
                    activeServerId = null,
                    activeTransport = null,
                    startedAtElapsedRealtime = null,
                    attemptNumber = 0,
                    attemptLimit = 0
                )
            }
            generation to resumeIntent
        }

    /**
     * Fails if a newer session started or the restore already ended. The current source and
     * binding must equal the saved snapshot; for example, a replaced imported profile hashes
     * differently and is refused. On success it persists a fresh connected intent, which clears
     * any stop and opt-in flag.
     */
    internal fun completeServiceRestore(generation: Long, expected: VpnResumeIntent): Boolean =
        synchronized(operationLock) {
            if (generation != sessionGeneration || !restoring) return false
            val source = if (managed) ResumeSource.MANAGED else ResumeSource.IMPORTED
            val binding = if (managed) registry?.authority else repository?.load()?.json?.let(::resumeProfileBinding)
            if (!restoreSourceMatches(expected, source, binding)) return false
            if (!authorityValid() || connectionPlan().isEmpty()) return false
            persistResume(VpnResumeIntent(source, binding, true))
            restoring = false
            return true
        }

    internal fun finishServiceRestore(generation: Long) = synchronized(operationLock) {
        // Only the matching generation clears restoring, so an older attempt cannot end a newer
        // restore.
        if (generation == sessionGeneration) restoring = false
    }

    /**
     * Keeps the source and binding but records the stop. Opt-in is set only for a user stop made
     * while always-on was known to be off (false, not null). A write error is returned, not
     * thrown.
     */
    internal fun stopPersistentIntent(reason: ResumeStop = ResumeStop.USER): Result<Unit> =
        synchronized(operationLock) { runCatching {
            persistResume(resumeIntent.copy(desiredConnected = false, stop = reason, systemOptInMayResume = reason == ResumeStop.USER && state.value.systemAlwaysOn == false))
        } }

    fun setConnectionMode(value: VpnConnectionMode) = synchronized(operationLock) {
        // The mode may change while idle or connected, or during a restore even though the status
        // is then CONNECTING.
        if (restoring || state.value.status !in setOf(VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) update { it.copy(connectionMode = value, errorMessage = null) }
    }

    internal fun currentSession(generation: Long): Boolean =
        synchronized(operationLock) { generation == sessionGeneration }

    /**
     * Returns the new value, which becomes the only current generation.
     */
    internal fun invalidateSession(): Long = synchronized(operationLock) { ++sessionGeneration }
    internal val connectionIntentVersion: Long get() = synchronized(operationLock) { sessionGeneration }

    internal fun withSession(generation: Long, action: () -> Unit): Boolean = synchronized(operationLock) {
        if (generation != sessionGeneration) return false
        action(); true
    }

    /**
     * Imported profiles are always valid. Managed mode needs a registry whose expiry is still
     * ahead of the wall clock.
     */
    internal fun authorityValid(): Boolean =
        !managed || (registry?.let { System.currentTimeMillis() < it.expiresAtEpochMillis } ?: false)

    /**
     * Returns Long.MAX_VALUE when there is no registry, and 0 once expired.
     */
    internal fun authorityRemainingMillis(): Long =
        registry?.let { (it.expiresAtEpochMillis - System.currentTimeMillis()).coerceAtLeast(0) } ?: Long.MAX_VALUE

    internal fun connectionPlan(current: ConnectionKey? = null): List<ConnectionKey> {
        val currentRegistry = registry
        // Managed mode offers one option per registry server. Imported mode offers a single option
        // with no server id and the available transports.
        val candidates = if (managed) currentRegistry?.profiles.orEmpty().map { ConnectionOption(it.id, it.transports) }
        else listOf(ConnectionOption(null, state.value.availableTransports))
        return connectionAttempts(
            mode = state.value.connectionMode,
            options = candidates,
            selected = ConnectionKey(currentRegistry?.selectedServer, state.value.selectedTransport),
            lastWorking = currentRegistry?.lastWorking ?: importedLastWorking,
            current = current
        )
    }

    /**
     * Expands servers in VpnTransport declaration order, drops BYPASS and duplicates, and caps the
     * list before resolving. Keys that then resolve to null are removed after the cap, so fewer
     * than MAX_AUTO_CANDIDATES may be returned.
     */
    internal fun autoCandidates(): List<RuntimeConnectionProfile> {
        if (!authorityValid()) return emptyList()
        val keys = if (managed) registry?.profiles.orEmpty().flatMap { profile ->
            VpnTransport.entries.filter(profile.transports::contains).map { ConnectionKey(profile.id, it) }
        } else VpnTransport.entries.filter(state.value.availableTransports::contains).map { ConnectionKey(null, it) }
        return keys
            .filter { it.transport.automaticEligible() }
            .distinct()
            .take(MAX_AUTO_CANDIDATES)
            .mapNotNull(::connectionProfile)
    }

    /**
     * Imported keys must carry a null server id. The imported result has a null authority, which
     * profileIsCurrent uses to tell the two kinds apart.
     */
    internal fun connectionProfile(key: ConnectionKey): RuntimeConnectionProfile? {
        if (!authorityValid()) return null
        val currentRegistry = registry
        return if (managed) {
            val registry = currentRegistry ?: return null
            val profile = registry.profiles.orEmpty()
                .firstOrNull { it.id == key.serverId && key.transport in it.transports }
                ?: return null
            RuntimeConnectionProfile(
                key = key,
                name = profile.name,
                json = profile.json,
                authority = registry.authority,
                loadPercent = profile.loadPercent,
                loadObservedAtEpochMillis = profile.loadObservedAtEpochMillis,
                loadValidUntilEpochMillis = profile.loadValidUntilEpochMillis
            )
        } else {
            repository?.load()?.takeIf { key.serverId == null && key.transport in it.transportTags }?.let {
                RuntimeConnectionProfile(key, it.name, it.json, null)
            }
        }
    }

    /**
     * A managed profile stays current only while the registry has the same authority and an entry
     * with identical JSON that still offers the transport. Refreshed JSON makes older profiles
     * stale.
     */
    internal fun profileIsCurrent(profile: RuntimeConnectionProfile): Boolean {
        if (!authorityValid()) return false
        return if (managed) registry?.takeIf { it.authority == profile.authority }?.profiles.orEmpty().any {
            it.id == profile.key.serverId && it.json == profile.json && profile.key.transport in it.transports
        } else profile.authority == null
    }

    internal fun confirmedProfile(profile: RuntimeConnectionProfile) {
        if (!profileIsCurrent(profile)) return
        // Stale profiles are ignored. A managed confirmation goes to the registry's callback with
        // the key and JSON.
        if (!managed) importedLastWorking = profile.key else registry?.confirmed?.invoke(profile.key, profile.json)
    }

    private fun persistResume(value: VpnResumeIntent) {
        resumeIntent = value
        resumeStore?.save(value)
    }

    /**
     * Skips the write when nothing changed. Otherwise it keeps the stop and opt-in but resets
     * desiredConnected to false.
     */
    private fun rememberConfigured(source: ResumeSource, binding: String?) {
        if (resumeIntent.source == source && resumeIntent.binding == binding) return
        persistResume(
            VpnResumeIntent(
                source = source,
                binding = binding,
                stop = resumeIntent.stop,
                systemOptInMayResume = resumeIntent.systemOptInMayResume
            )
        )
    }

    fun forgetProfile(context: Context) {
        // Invalidates the session and records ACCESS before stopping. The finally block clears the
        // profile even if stopping throws.
        invalidateSession(); stopPersistentIntent(ResumeStop.ACCESS)
        try { activeService?.requestStop(ResumeStop.ACCESS) ?: disconnect(context) }
        finally { clearManagedProfile() }
    }

    /**
     * VpnService.prepare returns null once the user has already granted VPN permission.
     */
    fun permissionIntent(context: Context): Intent? = VpnService.prepare(context)

    /**
     * Returns silently while a session or restore is in progress. Otherwise checks run in order:
     * service gone, no import, profile present, permission, authority, non-empty plan. The intent
     * is persisted before the service starts. The new generation travels in the extra, so the
     * service can be checked against currentSession.
     */
    fun connect(context: Context) {
        try {
            initialize(context)
            synchronized(operationLock) {
                if (state.value.status in activeStatuses || restoring) return
                if (activeService != null) throw IllegalStateException("Дождитесь завершения отключения и повторите подключение.")
                if (importing) {
                    update { it.copy(errorMessage = "Дождитесь завершения импорта профиля.") }
                } else {
                    if (state.value.profileName == null) throw IllegalStateException("Сначала импортируйте профиль подключения.")
                    if (permissionIntent(context) != null) throw IllegalStateException("Разрешите системное VPN-подключение.")
                    if (!authorityValid()) throw IllegalStateException("Подтвердите доступ или продлите подписку, затем подключитесь снова.")
                    if (connectionPlan().isEmpty()) throw IllegalStateException("Нет готового подключения. Обновите доступ и повторите попытку.")
                    val source = if (managed) ResumeSource.MANAGED else ResumeSource.IMPORTED
                    val binding = if (managed) registry!!.authority else repository!!.load()!!.json.let(::resumeProfileBinding)
                    persistResume(VpnResumeIntent(source, binding, true)); val generation = ++sessionGeneration
                    update {
                        it.copy(
                            status = VpnStatus.CONNECTING,
                            downloadBytes = 0L,
                            uploadBytes = 0L,
                            errorMessage = null,
                            connectionPhase = VpnConnectionPhase.STARTING,
                            activeServerId = null,
                            activeTransport = null,
                            startedAtElapsedRealtime = null,
                            attemptNumber = 0,
                            attemptLimit = 0
                        )
                    }
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, PriroFenService::class.java)
                            .setAction("io.prirofen.android.CONNECT")
                            .putExtra("session_generation", generation)
                    )
                }
            }
        } catch (error: Exception) {
            // Any failure records a stop of NONE with desiredConnected false. The message is shown
            // only if it starts with one of the listed prefixes; any other message, such as one
            // from a library, becomes the generic text.
            stopPersistentIntent(ResumeStop.NONE)
            val details = error.message
                ?.takeIf { it.startsWith("Сначала") || it.startsWith("Разрешите") || it.startsWith("Нет готового") || it.startsWith("Подтвердите") || it.startsWith("Дождитесь") }
                ?: "Не удалось запустить VPN-службу."
            fail(details)
        }
    }

    fun disconnect(context: Context) {
        // Records a user stop and invalidates the session even when already idle. Only an active
        // status goes on to request a stop, either from the attached service or by sending the
        // DISCONNECT action.
        stopPersistentIntent(); invalidateSession()
        if (state.value.status !in activeStatuses) return
        update { it.copy(status = VpnStatus.DISCONNECTING) }
        activeService?.requestStop() ?: context.startService(
            Intent(context, PriroFenService::class.java).setAction("io.prirofen.android.DISCONNECT")
        )
    }

    /**
     * Does nothing while connecting or disconnecting. A transport saved while idle also switches
     * the mode to MANUAL. A save failure is reported through errorMessage, not thrown.
     */
    fun selectTransport(transport: VpnTransport) {
        if (transport !in state.value.availableTransports) {
            update { it.copy(errorMessage = "Выбранный протокол на этом сервере недоступен.") }
        } else if (state.value.status == VpnStatus.CONNECTING || state.value.status == VpnStatus.DISCONNECTING) {
            Unit
        } else if (state.value.status == VpnStatus.CONNECTED) {
            update { it.copy(errorMessage = "Отключите VPN перед сменой протокола.") }
        } else {
            synchronized(operationLock) {
                try {
                    repository?.load()?.let { repository!!.save(it.name, it.json, transport) }
                    update { it.copy(selectedTransport = transport, connectionMode = VpnConnectionMode.MANUAL, errorMessage = null) }
                } catch (error: Exception) {
                    update { state -> state.copy(errorMessage = "Не удалось сохранить выбранный протокол.") }
                }
            }
        }
    }

    fun clearError() {
        update { it.copy(errorMessage = null) }
    }


    /**
     * MutableStateFlow.update may run its lambda more than once under contention, so transform
     * must have no side effects. The timing rule always sees the exact previous state.
     */
    internal fun update(transform: (VpnState) -> VpnState) {
        mutableState.update {
            normalizeVpnSessionTiming(it, transform(it), SystemClock.elapsedRealtime())
        }
    }

    internal fun fail(message: String) {
        // Keeps every other field.
        update { it.copy(status = VpnStatus.ERROR, errorMessage = message) }
    }
}
