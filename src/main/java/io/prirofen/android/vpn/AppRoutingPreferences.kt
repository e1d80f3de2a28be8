/*
 * Stores the excluded package set as JSON in no-backup storage through AtomicFile. One
 * process-wide lock serializes all reads and writes. load returns an empty set when no file or
 * backup exists, and on any read or validation error it returns an empty set marked invalid
 * instead of throwing. save validates the set, writes sorted JSON with owner-only permissions, and
 * on error discards the partial write before rethrowing.
 */
package io.prirofen.android.vpn

import android.content.Context
import android.system.Os
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/** UID-private JSON: `{"schema":1,"excluded":["sorted.example.App"]}`. */
internal class AppRoutingPreferences(
    private val file: AtomicFile,
    private val ownPackage: String,
) {
    constructor(context: Context) : this(
        AtomicFile(File(context.noBackupFilesDir, "app-routing.json")),
        context.packageName,
    )

    fun load(): SavedAppRouting = synchronized(storageLock) {
        val baseExists = file.baseFile.exists()
        // AtomicFile restores from the ".bak" file, so a backup alone still counts as saved data.
        val backupExists = File(file.baseFile.path + ".bak").exists()
        if (!baseExists && !backupExists) return SavedAppRouting(emptySet())
        try {
            // An empty file is treated as corrupt.
            val bytes = file.openRead().use { input -> input.readBytesBounded(MAX_BYTES).also { require(it.isNotEmpty()) } }
            val payload = JSONObject(bytes.decodeToString())
            // The key set must match exactly, so extra keys or any schema other than 1 are
            // rejected.
            require(payload.keys().asSequence().toSet() == setOf("schema", "excluded") &&
                payload.get("schema") == 1)
            val array = payload.getJSONArray("excluded")
            require(array.length() <= MAX_EXCLUDED_APPS)
            // A non-string entry throws ClassCastException, which the catch below turns into
            // invalid.
            val packages = List(array.length()) { index -> array.get(index) as String }
            // Duplicates are rejected here because toSet would otherwise hide them.
            require(packages.distinct().size == packages.size)
            SavedAppRouting(validateExcludedPackages(packages.toSet(), ownPackage))
        } catch (error: Exception) {
            SavedAppRouting(emptySet(), invalid = true)
        }
    }

    fun save(excluded: Set<String>) {
        synchronized(storageLock) {
            val valid = validateExcludedPackages(excluded, ownPackage)
            val bytes = JSONObject().put("schema", 1)
                .put("excluded", JSONArray(valid.sorted()))
                .toString().encodeToByteArray()
            require(bytes.size <= MAX_BYTES)
            var output: FileOutputStream? = null
            try {
                output = file.startWrite()
                // This sets mode 0600, owner read and write only, before any bytes are written.
                Os.fchmod(output.fd, 0b110_000_000)
                output.write(bytes)
                file.finishWrite(output)
            } catch (error: Exception) {
                // failWrite runs only if startWrite returned a stream.
                output?.let(file::failWrite)
                throw error
            }
        }
    }

    private fun InputStream.readBytesBounded(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // The check runs before each append, so input fails at the first chunk that would
            // exceed the limit.
            require(output.size() + read <= limit)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private companion object {
        const val MAX_BYTES = 64 * 1024
        /**
         * The lock lives in the companion so that every instance shares it.
         */
        val storageLock = Any()
    }
}
