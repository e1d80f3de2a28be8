/*
 * Forwards invocation to the updater's dismiss call.
 */
package io.prirofen.android

import io.prirofen.android.update.AppUpdater

class DismissUpdateAction(private val receiver: AppUpdater) {
    operator fun invoke() = receiver.dismiss()
}
