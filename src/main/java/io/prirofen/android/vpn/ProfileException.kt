/*
 * An Exception subclass that carries only a message string.
 */
package io.prirofen.android.vpn

internal class ProfileException(message: String) : Exception(message)
