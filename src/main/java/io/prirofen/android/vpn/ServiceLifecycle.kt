package io.prirofen.android.vpn

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs a service-lifecycle operation only while the caller still owns the
 * service, and serializes it through [lock].
 */
internal suspend fun withOwnedServiceLifecycle(
    lock: Mutex,
    ownsService: () -> Boolean,
    action: () -> Unit,
) {
    // Cheap early exit so a caller that already lost ownership never waits on the lock.
    if (!ownsService()) return
    lock.withLock {
        // Ownership is checked again because it can change while waiting for the lock.
        if (ownsService()) action()
    }
}
