/*
 * Enrolls the activity's deferred invitation once access allows opening the app, consuming the
 * invitation first.
 */
package io.prirofen.android

import androidx.compose.runtime.State
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.NativeAccess

class DeferredInvitationEnroller(
    private val activity: MainActivity,
    private val access: State<AccessState>
) {
    suspend fun run() {
        if (!access.value.canOpenApplication) return
        val invitation = activity.deferredInvitation ?: return
        // Cleared before the suspending enroll, so this path doesn't retry a failed enrollment.
        activity.deferredInvitation = null
        activity.intent?.setData(null)
        NativeAccess.enroll(invitation)
    }
}
