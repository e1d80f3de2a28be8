/*
 * Holds one observable state for excluding apps from the VPN, keeping the persisted saved set
 * apart from a draft set the user edits. refresh and apply run on the IO dispatcher under the same
 * mutex, so the two never overlap. Each first reserves the state with a compare-and-set loop that
 * raises loading or saving, and the synchronous edit methods leave the draft alone while either
 * flag is up. Failures surface through errorMessage instead of being thrown, except cancellation,
 * which clears the busy flag and rethrows.
 */
package io.prirofen.android.vpn

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AppRouting {

    /**
     * Every write goes through update or compareAndSet, so edits from the UI thread and from IO
     * coroutines retry on conflict instead of overwriting each other.
     */
    internal val mutable = MutableStateFlow(AppRoutingState())

    val state: StateFlow<AppRoutingState> = mutable.asStateFlow()

    internal val operations = Mutex()

    suspend fun refresh(context: Context) {
        withContext(Dispatchers.IO) {
            operations.withLock {
                // The reservation is the snapshot taken just before loading was raised, so the
                // user's current draft is still available to compute stale entries and the
                // refreshed draft.
                val reservation = reserveRefresh()
                try {
                    val app = context.applicationContext
                    val exclusions = AppRoutingPreferences(app).load()
                    val catalog = AppRoutingCatalog(app).load()
                    val excludable = catalog.apps.filter { it.canExclude }
                    val excludableSet = excludable.map { it.packageName }.toSet()
                    // Example: saved {a, b}, draft {c}, excludable {a, c} gives stale {b}, so
                    // staleCount is 1.
                    val stale = (exclusions.excluded + reservation.draftExcluded) - excludableSet
                    val draft = refreshedRoutingDraft(reservation, exclusions.excluded, excludableSet)
                    val message = if (exclusions.invalid) {
                        "Не удалось прочитать исключения. При следующем подключении все приложения будут использовать VPN. Нажмите «Применить», чтобы сохранить настройки заново."
                    } else null
                    // The whole state is replaced rather than merged; no edit is lost, because
                    // toggle and the other draft edits do nothing while loading is true.
                    mutable.value = AppRoutingState(
                        apps = catalog.apps,
                        savedExcluded = exclusions.excluded,
                        draftExcluded = draft,
                        loading = false,
                        errorMessage = message,
                        staleCount = stale.size,
                        truncated = catalog.truncated,
                        storageNeedsRepair = exclusions.invalid,
                    )
                } catch (e: CancellationException) {
                    // Caught before the generic handler so cancellation still propagates, but
                    // without leaving loading stuck at true.
                    mutable.update { it.copy(loading = false) }
                    throw e
                } catch (e: Exception) {
                    // The previous app list and sets are kept; only the busy flag and the message
                    // change.
                    mutable.update {
                        it.copy(
                            loading = false,
                            errorMessage = "Не удалось загрузить приложения. Попробуйте обновить список.",
                        )
                    }
                }
            }
        }
    }

    fun toggle(packageName: String, excluded: Boolean) {
        mutable.update { state ->
            if (state.loading || state.saving) return@update state
            // Drafts may only change when routingIdle accepts the current VPN runtime status.
            if (!routingIdle(VpnRuntime.state.value.status)) return@update state
            // A package not in the loaded list is ignored.
            val app = state.apps.firstOrNull { it.packageName == packageName }
                ?: return@update state
            // At most 256 apps may be excluded from the VPN
            if (excluded && (
                    !app.canExclude ||
                        state.draftExcluded.size >= MAX_EXCLUDED_APPS ||
                        !routingChangeAllowed(
                            state.savedExcluded,
                            state.draftExcluded + packageName,
                            VpnRuntime.state.value.systemLockdown,
                        )
                    )
            ) return@update state
            // Removal has no extra checks, so entries that are no longer excludable can still be
            // dropped. Adding fails once the draft holds MAX_EXCLUDED_APPS entries, for example
            // when 256 are already drafted.
            state.copy(
                draftExcluded = if (excluded) {
                    state.draftExcluded + packageName
                } else {
                    state.draftExcluded - packageName
                },
                errorMessage = null,
            )
        }
    }

    /**
     * Empties the draft only; the saved set changes on the next apply.
     */
    fun clearDraft() {
        mutable.update { state ->
            if (state.loading || state.saving) return@update state
            if (!routingIdle(VpnRuntime.state.value.status)) return@update state
            state.copy(
                draftExcluded = emptySet(),
                errorMessage = null,
            )
        }
    }

    /**
     * Restores the saved set and, unlike toggle and clearDraft, does not consult the VPN status.
     */
    fun discardDraft() {
        mutable.update { state ->
            if (state.loading || state.saving) return@update state
            state.copy(
                draftExcluded = state.savedExcluded,
                errorMessage = null,
            )
        }
    }

    /**
     * Allowed even while loading or saving.
     */
    fun dismissError() {
        mutable.update { it.copy(errorMessage = null) }
    }

    /**
     * Returns true only when the draft was written to preferences.
     */
    suspend fun apply(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            operations.withLock {
                // Null means busy or nothing to save, so the state is not touched.
                val reservation = reserveSave() ?: return@withContext false
                try {
                    val app = context.applicationContext
                    val excluded = validateExcludedPackages(reservation.draftExcluded, app.packageName)
                    val currentExcludable = AppRoutingCatalog(app).load().apps
                        .filter { it.canExclude }
                        .map { it.packageName }
                        .toSet()
                    // A failed require throws, which lands in the generic handler below and yields
                    // false with an error message.
                    require(excluded.all { it in currentExcludable })
                    val preferences = AppRoutingPreferences(app)
                    // The block re-reads saved preferences at write time and re-checks
                    // routingChangeAllowed against that value rather than the earlier snapshot; a
                    // failed check is caught below.
                    val updated = VpnRuntime.updateConfigurationIfIdle {
                        val savedBeforeWrite = preferences.load().excluded
                        check(
                            routingChangeAllowed(
                                savedBeforeWrite,
                                excluded,
                                VpnRuntime.state.value.systemLockdown,
                            )
                        )
                        preferences.save(excluded)
                    }
                    // After success saved and draft are identical, stale entries are gone and
                    // storage no longer needs repair.
                    if (updated) {
                        mutable.update {
                            it.copy(
                                savedExcluded = excluded,
                                draftExcluded = excluded,
                                saving = false,
                                errorMessage = null,
                                staleCount = 0,
                                storageNeedsRepair = false,
                            )
                        }
                    } else {
                        // A false result means the runtime refused the change; the draft is kept
                        // so the user can retry later.
                        mutable.update {
                            it.copy(
                                saving = false,
                                errorMessage = "Сначала отключите VPN. Для постоянного VPN откройте системные настройки.",
                            )
                        }
                    }
                    updated
                } catch (e: CancellationException) {
                    mutable.update { it.copy(saving = false) }
                    throw e
                } catch (e: Exception) {
                    mutable.update {
                        it.copy(
                            saving = false,
                            errorMessage = "Не удалось применить изменения. Проверьте список приложений и настройки VPN в Android.",
                        )
                    }
                    false
                }
            }
        }
    }

    /**
     * Raises loading unconditionally and returns the value from before the change; the loop
     * retries if another writer changed the state between the read and compareAndSet.
     */
    private fun reserveRefresh(): AppRoutingState {
        while (true) {
            val current = mutable.value
            val next = current.copy(loading = true, errorMessage = null)
            if (mutable.compareAndSet(current, next)) return current
        }
    }

    private fun reserveSave(): AppRoutingState? {
        while (true) {
            val current = mutable.value
            // Refuses to start while another operation runs or when hasChanges is false.
            if (current.loading || current.saving || !current.hasChanges) return null
            val next = current.copy(saving = true, errorMessage = null)
            if (mutable.compareAndSet(current, next)) return current
        }
    }
}
