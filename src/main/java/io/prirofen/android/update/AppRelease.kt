/*
 * Bundles a release's version code, version name, notes and single APK artifact.
 */
package io.prirofen.android.update

data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val artifact: ApkArtifact,
)
