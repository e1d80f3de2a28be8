/*
 * Builds a view intent that hands a downloaded APK to the package installer through a FileProvider
 * content URI with read access granted.
 */
package io.prirofen.android.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object UpdateInstaller {
    fun intent(context: Context, file: File): Intent {
        // getUriForFile throws IllegalArgumentException unless this authority is declared and the
        // file lies under a path it exposes.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .also { it.clipData = ClipData.newRawUri("App update", uri) }
    }
}
