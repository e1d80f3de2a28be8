/*
 * Reacts to each emitted update state, launching the installer when one is ready or asking the
 * activity to request installation.
 */
package io.prirofen.android

import io.prirofen.android.update.UpdateInstaller
import io.prirofen.android.update.UpdateState
import kotlinx.coroutines.flow.FlowCollector

class UpdateStateCollector(private val activity: MainActivity) : FlowCollector<UpdateState> {
    override suspend fun emit(state: UpdateState) {
        when {
            // installerReady takes priority over requestInstall, and a null from
            // consumeInstallerReady skips the launch.
            state.installerReady -> activity.updates.consumeInstallerReady()?.let {
                try {
                    activity.startActivity(UpdateInstaller.intent(activity, it))
                } catch (_: Exception) {
                    // A failed launch is reported to the updates object instead of escaping
                    // collection.
                    activity.updates.installationUnavailable()
                }
            }
            state.requestInstall -> {
                if (activity.updates.consumeInstallRequest()) activity.requestUpdateInstallation()
            }
        }
    }
}
