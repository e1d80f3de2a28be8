package io.prirofen.android.access

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Keeps the session JSON in app-private storage. noBackupFilesDir keeps the tokens out of device
 * backups.
 */
class SecureAccessStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "gram-access.json"))

    /**
     * With no file an empty object is returned; an unreadable file throws.
     */
    fun load(): JSONObject {
        // AtomicFile keeps its backup at the base path plus ".bak", and reading may use it
        // instead.
        val backup = File(file.baseFile.path + ".bak")
        if (!file.baseFile.exists() && !backup.exists()) return JSONObject()
        return JSONObject(file.readFully().toString(Charsets.UTF_8))
    }

    fun save(value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        var stream: FileOutputStream? = null
        try {
            stream = file.startWrite()
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // The previous file stays in place, and the caller sees the failure.
            stream?.let(file::failWrite)
            throw error
        }
    }

    fun clear() {
        file.delete()
    }
}
