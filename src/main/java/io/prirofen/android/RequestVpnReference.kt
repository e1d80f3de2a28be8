/*
 * Function object bound to one MainActivity; invoking it calls requestVpn() on that activity.
 */
package io.prirofen.android

internal class RequestVpnReference(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.requestVpn()
}
