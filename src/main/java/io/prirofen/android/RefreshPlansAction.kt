/*
 * Forwards invocation to the given NativePlans refresh call.
 */
package io.prirofen.android

import io.prirofen.android.access.NativePlans

class RefreshPlansAction(private val receiver: NativePlans) {
    operator fun invoke() = receiver.refresh()
}
