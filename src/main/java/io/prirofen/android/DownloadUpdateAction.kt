/*
 * Forwards invocation to the updater's download call.
 */
package io.prirofen.android

import io.prirofen.android.update.AppUpdater

class DownloadUpdateAction(private val receiver: AppUpdater) {
    operator fun invoke() = receiver.download()
}
