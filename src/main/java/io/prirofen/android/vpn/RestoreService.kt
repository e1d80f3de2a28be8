/*
 * Lets any Context call NativeAccess.restoreForService with a saved resume intent and returns its
 * result.
 */
package io.prirofen.android.vpn

import android.content.Context
import io.prirofen.android.access.NativeAccess

internal suspend fun Context.restoreService(savedIntent: VpnResumeIntent): Boolean =
    NativeAccess.restoreForService(this, savedIntent)
