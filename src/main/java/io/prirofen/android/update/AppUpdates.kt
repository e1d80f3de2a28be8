/*
 * Keeps a single process-wide AppUpdater; the first initialize call builds it with an Android
 * repository and a main-thread supervisor scope, and later calls return the same instance.
 */
package io.prirofen.android.update

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AppUpdates {
    private var instance: AppUpdater? = null

    @Synchronized
    fun initialize(context: Context): AppUpdater {
        instance?.let { return it }
        // Before the first instance is built, this clears leftover update files; listFiles returns
        // null when the directory is missing.
        File(context.cacheDir, "update-packages").listFiles()?.forEach {
            it.delete()
        }
        return AppUpdater(
            AndroidUpdateRepository(context),
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        ).also { instance = it }
    }
}
