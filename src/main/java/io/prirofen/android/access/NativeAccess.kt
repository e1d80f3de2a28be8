/*
 * One shared NativeAccessClient instance that adds nothing to its base class.
 */
package io.prirofen.android.access

internal object NativeAccess : NativeAccessClient()
