/*
 * Initializes VpnRuntime with this Application once per process, in onCreate after super.
 */
package io.prirofen.android

import android.app.Application
import io.prirofen.android.vpn.VpnRuntime

class GramApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VpnRuntime.initialize(this)
    }
}
