/*
 * Function object bound to one NativePlans receiver; invoking it calls refresh() there.
 */
package io.prirofen.android

import io.prirofen.android.access.NativePlans

internal class RefreshPlansReference(private val receiver: NativePlans) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
