/*
 * Exposes the device television check as a function value that takes a Context.
 */
package io.prirofen.android.access

import android.content.Context
import io.prirofen.android.device.isTelevision

internal object NativeAccessClientTelevisionCheck : (Context) -> Boolean {
    override fun invoke(context: Context): Boolean = isTelevision(context)
}
