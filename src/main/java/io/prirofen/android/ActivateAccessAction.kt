/*
 * Suspends while NativeAccess activates, returning whatever activate returns.
 */
package io.prirofen.android

import io.prirofen.android.access.NativeAccess

class ActivateAccessAction() {
    suspend fun run() = NativeAccess.activate()
}
