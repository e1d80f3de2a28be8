/*
 * Checks isTelevision three ways: the default Robolectric configuration is not a television, the
 * television UI-mode qualifier alone makes it one, and so does declaring only the leanback system
 * feature.
 */
package io.prirofen.android.device

import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceModeTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun phoneIsNotTelevision() = assertFalse(isTelevision(context))

    @Test
    @Config(qualifiers = "television")
    fun televisionUiModeIsTelevision() = assertTrue(isTelevision(context))

    @Test
    fun leanbackFeatureAloneIsTelevision() {
        // The shadow package manager reports the feature while the UI mode stays the default, so
        // this case passes on the feature check alone.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertTrue(isTelevision(context))
    }
}
