package io.prirofen.android.vpn

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** The largest profile file an import reads: 4 MiB. */
internal const val MAX_CLIENT_IMPORT_BYTES = 4L * 1024 * 1024

/** One profile found in an imported file, not yet validated. */
internal data class ClientImportVariant(val name: String, val json: String)

/** A profile that passed validation, as compact JSON text. */
internal class ValidatedClientProfile(val normalizedJson: String)

/**
 * A .tl file holds one profile JSON object or an array of them. A full http(s) link carries the
 * same JSON in its fragment as URL-safe Base64, e.g. `https://service.example/import/#eyJ…`.
 * Every variant takes [name]. Anything else throws.
 */
internal fun parseClientImport(text: String, name: String): List<ClientImportVariant> {
    val value = text.trim()
    val document = if (value.startsWith("https://") || value.startsWith("http://")) {
        val link = URI(value)
        require(!link.host.isNullOrEmpty() && !link.rawFragment.isNullOrEmpty())
        Base64.getUrlDecoder().decode(link.rawFragment).decodeToString()
    } else {
        value
    }
    return when (val root = JSONTokener(document).nextValue()) {
        is JSONObject -> listOf(ClientImportVariant(name, root.toString()))
        is JSONArray -> List(root.length()) { index -> ClientImportVariant(name, root.getJSONObject(index).toString()) }
        else -> throw IllegalArgumentException("Not a profile document")
    }
}

/** Throws unless [json] is a profile that offers at least one Xray transport. */
internal fun parseAndValidate(json: String): ValidatedClientProfile {
    val config = JSONObject(json)
    val canonical = if (config.getJSONArray("outbounds").getJSONObject(0).has("type")) XrayProfiles.fromLegacy(config) else config
    XrayProfiles.validate("", canonical, false)
    return ValidatedClientProfile(config.toString())
}

/** The document's display name, or its last path segment; empty when neither is known. */
internal fun Uri.displayName(context: Context): String =
    runCatching {
        context.contentResolver.query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: lastPathSegment.orEmpty()

/** Reads at most [limit] bytes, so a caller asking for one more than it allows can tell a file is too large. */
internal fun InputStream.readImportBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (output.size() < limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
