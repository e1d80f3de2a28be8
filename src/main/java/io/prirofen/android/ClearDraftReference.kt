/*
 * Function object bound to one AppRouting receiver; invoking it calls clearDraft() there.
 */
package io.prirofen.android

import io.prirofen.android.vpn.AppRouting

internal class ClearDraftReference(private val receiver: AppRouting) : () -> Unit {
    override fun invoke() = receiver.clearDraft()
}
