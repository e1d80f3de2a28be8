/*
 * Function object bound to one AppRouting receiver; invoking it calls discardDraft() there.
 */
package io.prirofen.android

import io.prirofen.android.vpn.AppRouting

internal class DiscardDraftReference(private val receiver: AppRouting) : () -> Unit {
    override fun invoke() = receiver.discardDraft()
}
