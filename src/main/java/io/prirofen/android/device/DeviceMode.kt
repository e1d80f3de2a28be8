package io.prirofen.android.device

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Detects whether the app is running on an Android TV device
 * (Leanback context).
 *
 * Both signals are combined so the detection holds up on boxes that
 * don't declare the leanback feature explicitly but still report
 * UI_MODE_TYPE_TELEVISION, and vice versa.
 */
fun isTelevision(context: Context): Boolean =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || (context.resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
