/*
 * Describes one APK artifact by ABI, URL, size and SHA-256 digest string.
 */
package io.prirofen.android.update

data class ApkArtifact(
    val abi: String,
    val url: String,
    val size: Long,
    val sha256: String,
)
