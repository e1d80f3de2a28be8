/*
 * Saves the resume intent as a small JSON file through AtomicFile and hashes profile JSON into the
 * binding that ties an intent to one profile. Loading returns a default intent (source NONE) when
 * no file exists. Any failure while reading falls back to a user-stop intent, so a damaged file
 * blocks automatic restore instead of allowing it.
 */
package io.prirofen.android.vpn

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject

class VpnResumeStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "gram-vpn-resume.json"))

    fun load(): VpnResumeIntent {
        // Checks the backup path too, so state left in the middle of a write is not treated as
        // absent.
        val backup = File(file.baseFile.path + ".bak")
        if (!file.baseFile.exists() && !backup.exists()) return VpnResumeIntent()
        // Any unreadable or suspicious state is treated as a user stop.
        return runCatching {
            listOf(file.baseFile, backup).forEach {
                // Both paths are rejected if they are symbolic links or larger than MAX_BYTES,
                // before anything is read.
                require(!isSymbolicLink(it) && it.length() <= MAX_BYTES)
            }
            val raw = file.readFully().also { require(it.size <= MAX_BYTES) }
            val root = JSONObject(raw.toString(Charsets.UTF_8))
            require(root.getInt("schema") == 1)
            val source = ResumeSource.valueOf(root.getString("source"))
            // Keeps the binding only when it is exactly 64 lowercase hex characters, the form
            // resumeProfileBinding produces. Anything else becomes null, which the next line
            // rejects unless the source is NONE.
            val binding = root.optString("binding").takeIf { it.matches(Regex("[a-f0-9]{64}")) }
            require(source == ResumeSource.NONE || binding != null)
            VpnResumeIntent(
                source = source,
                binding = binding,
                desiredConnected = root.getBoolean("desired_connected"),
                stop = ResumeStop.valueOf(root.getString("stop")),
                systemOptInMayResume = root.optBoolean("system_opt_in_may_resume", false),
            )
        }.getOrDefault(VpnResumeIntent(stop = ResumeStop.USER))
    }

    fun save(value: VpnResumeIntent) {
        val bytes = JSONObject()
            .put("schema", 1)
            .put("source", value.source.name)
            .put("binding", value.binding)
            .put("desired_connected", value.desiredConnected)
            .put("stop", value.stop.name)
            .put("system_opt_in_may_resume", value.systemOptInMayResume)
            .toString()
            .toByteArray(Charsets.UTF_8)
        var stream: FileOutputStream? = null
        try {
            stream = file.startWrite()
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // A failed write is rolled back and the file removed before rethrowing. The next load
            // then finds no file and returns source NONE, which canRestoreVpn refuses.
            stream?.let(file::failWrite)
            file.delete()
            throw error
        }
    }

    private fun isSymbolicLink(file: File): Boolean = Files.isSymbolicLink(file.toPath())

    private companion object {
        const val MAX_BYTES = 2048
    }
}

/**
 * Produces a SHA-256 digest of the UTF-8 JSON as 64 lowercase hex characters, two per byte; `%02x`
 * prints negative bytes as their unsigned value, for example -1 as ff.
 */
fun resumeProfileBinding(json: String): String = MessageDigest.getInstance("SHA-256")
    .digest(json.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }
