/*
 * Exercises the update rules: ReleaseManifest.parse turns manifest JSON, the installed version
 * code, the device SDK and the device ABI list into a release, null, or an exception.
 * ApkTrust.validate decides whether a downloaded package may replace the app, and copyApk and
 * verifyFile hold a download to its declared size and SHA-256. The manifest helper builds one
 * valid document, and each bad case swaps a single field for a malformed JSON fragment.
 */
package io.prirofen.android.update

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateRulesTest {
    /**
     * A 64-character lowercase hex digest. The manifest embeds it uppercased, so the first test
     * shows parse lowercasing the hash.
     */
    private val sha = "ab".repeat(32)

    /**
     * Each parameter is a raw JSON token, not a value, and quoting is part of the argument. That
     * is how a quoted version code or a null notes field gets injected.
     */
    private fun manifest(
        versionCode: String = "45",
        minSdk: String = "26",
        notes: String = "\"Fixes\"",
        url: String = "https://app-updates.example/downloads/app-0.4.18-x86_64.apk",
        size: String = "1024",
        hash: String = "\"${sha.uppercase()}\"",
    ) = """{"schemaVersion":1,"packageName":"io.prirofen.android","versionCode":$versionCode,
        "versionName":"0.4.18","minSdk":$minSdk,"notes":$notes,
        "artifacts":{"x86_64":{"url":"$url","size":$size,"sha256":$hash},
        "arm64-v8a":{"url":"https://app-updates.example/downloads/app-0.4.18-arm64-v8a.apk","size":7,"sha256":"$sha"}}}"""

    @Test
    fun manifestChoosesFirstInstalledAbiAndNormalisesHash() {
        // The installed code is 44 and the SDK is 35. x86_64 comes first in the device list and
        // has an artifact, so it wins.
        val release = ReleaseManifest.parse(manifest(), 44, 35, listOf("x86_64", "arm64-v8a"))!!
        assertEquals(45L, release.versionCode)
        assertEquals("Fixes", release.notes)
        assertEquals(ApkArtifact("x86_64", "https://app-updates.example/downloads/app-0.4.18-x86_64.apk", 1024, sha), release.artifact)
        // armeabi-v7a has no artifact, so the next ABI in the device list is chosen: preference
        // follows device order, not manifest order.
        assertEquals("arm64-v8a", ReleaseManifest.parse(manifest(), 44, 35, listOf("armeabi-v7a", "arm64-v8a"))!!.artifact.abi)
    }

    @Test
    fun manifestThatNeedsANewerSdkMeansNoUpdate() {
        // minSdk 36 is above SDK 35. This gives null, not an error, so the release reads as no
        // update.
        assertNull(ReleaseManifest.parse(manifest(minSdk = "36"), 44, 35, listOf("x86_64")))
    }

    @Test
    fun malformedManifestsAreRefusedEvenWhenNotNewer() {
        val bad = listOf(
            manifest(versionCode = "\"45\""),
            manifest(versionCode = "45.5"),
            manifest(minSdk = "25"),
            manifest(notes = "null"),
            manifest(size = "0"),
            manifest(hash = "\"xyz\""),
            manifest(url = "https://app-updates.example/downloads/app-0.4.18-x86_64.apk?x=1"),
            manifest(url = "https://updates.example/downloads/app-0.4.18-x86_64.apk"),
            manifest(url = "https://app-updates.example:8443/downloads/app-0.4.18-x86_64.apk"),
            manifest(url = "http://app-updates.example/downloads/app-0.4.18-x86_64.apk"),
        )
        for (json in bad) {
            // The installed version 99 is above 45, so every throw here proves the field checks
            // run even for a release that is not newer. Only Exception is asserted.
            assertThrows(json, Exception::class.java) { ReleaseManifest.parse(json, 99, 35, listOf("x86_64")) }
        }
        // No artifact for any device ABI throws instead of returning null, and so does notes of
        // 70,000 characters.
        assertThrows(IllegalArgumentException::class.java) { ReleaseManifest.parse(manifest(), 44, 35, listOf("armeabi-v7a")) }
        assertThrows(IllegalArgumentException::class.java) { ReleaseManifest.parse(manifest(notes = "\"${"x".repeat(70_000)}\""), 44, 35, listOf("x86_64")) }
    }

    @Test
    fun apkTrustNeedsSamePackageVersionNewerCodeAndSameSigners() {
        // Measured against the accepted shape (own package, 45, 45, 44, matching signer sets),
        // each call breaks one rule: a foreign package, a mismatched code, a code not above 44,
        // different signers, or empty signer sets.
        val refused = listOf<() -> Unit>(
            { ApkTrust.validate("io.other", 45, 45, 44, setOf("a"), setOf("a")) },
            { ApkTrust.validate("io.prirofen.android", 46, 45, 44, setOf("a"), setOf("a")) },
            { ApkTrust.validate("io.prirofen.android", 44, 44, 44, setOf("a"), setOf("a")) },
            { ApkTrust.validate("io.prirofen.android", 45, 45, 44, setOf("b"), setOf("a")) },
            { ApkTrust.validate("io.prirofen.android", 45, 45, 44, emptySet(), emptySet()) },
        )
        refused.forEach { check -> assertThrows(IllegalArgumentException::class.java) { check() } }
    }

    @Test
    fun copyApkRefusesOversizedAndTruncatedStreams() = runBlocking<Unit> {
        val bytes = ByteArray(1000) { 7 }
        // The artifact declares 999 bytes and the digest of the first 999 bytes. The 1000-byte
        // stream is one byte too long, and the 998-byte copy is one short.
        val artifact = ApkArtifact("x86_64", "u", 999, sha256(bytes.copyOf(999)))
        val oversized = ByteArrayOutputStream()
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { copyApk(ByteArrayInputStream(bytes), oversized, artifact) {} }
        }
        // The output stays empty, so an oversized stream leaves nothing in the destination.
        assertEquals(0, oversized.size())
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { copyApk(ByteArrayInputStream(bytes.copyOf(998)), ByteArrayOutputStream(), artifact) {} }
        }
    }

    @Test
    fun verifyFileRefusesAnotherSizeOrHash() = runBlocking<Unit> {
        val file = File.createTempFile("release", ".apk").apply { deleteOnExit(); writeBytes(byteArrayOf(1, 2, 3)) }
        assertThrows(IllegalArgumentException::class.java) {
            // The 3-byte file against a declared size of 4.
            runBlocking { verifyFile(file, ApkArtifact("x86_64", "u", 4, sha256(byteArrayOf(1, 2, 3)))) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The size matches but the digest is of different bytes.
            runBlocking { verifyFile(file, ApkArtifact("x86_64", "u", 3, sha256(byteArrayOf(1, 2, 4)))) }
        }
    }
}
