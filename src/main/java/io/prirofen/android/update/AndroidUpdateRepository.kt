/*
 * Finds, downloads and checks app updates. latest() reads a size-capped JSON manifest and parses
 * it against the installed version code, the SDK level and the ABIs this app's own APK ships
 * native code for. download() empties a cache folder, streams the artifact into a part file,
 * validates it as an APK and renames it to its final name. validateReady() repeats the checks on a
 * file already in that folder. cancelTransfer() hands cancellation to the transport.
 */
package io.prirofen.android.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import io.prirofen.android.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AndroidUpdateRepository(
    context: Context,
    private val transport: HttpsUpdateTransport = HttpsUpdateTransport(),
) : UpdateRepository {
    private val context = context.applicationContext
    /**
     * The getter calls mkdirs on every access, so the folder is recreated even after the system
     * clears the cache.
     */
    private val directory: File
        get() = File(context.cacheDir, "update-packages").apply { mkdirs() }

    override suspend fun latest(): AppRelease? = withContext(Dispatchers.IO) {
        // An unknown (negative) length passes this first check, so the chunk loop below is what
        // enforces the cap.
        val json = transport.read(LATEST_URL) { stream, length ->
            require(length <= ReleaseManifest.MAX_MANIFEST_BYTES)
            // Read the manifest in chunks, refusing anything larger than 64 KiB
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                // Checking for cancellation between chunks lets a cancelled coroutine stop a slow
                // read.
                currentCoroutineContext().ensureActive()
                val read = stream.read(buffer)
                if (read == -1) break
                // The size is checked before writing, so the buffer never grows past the cap, even
                // by part of one chunk.
                require(output.size() + read <= ReleaseManifest.MAX_MANIFEST_BYTES)
                output.write(buffer, 0, read)
            }
            output.toString(Charsets.UTF_8.name())
        }
        ReleaseManifest.parse(json, BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT, installedAbis())
    }

    override suspend fun download(release: AppRelease, progress: (Long) -> Unit): File {
        val dir = directory
        val temporary = File(dir, "release.part")
        val complete = File(dir, "release-${release.versionCode}.apk")
        try {
            return withContext(Dispatchers.IO) {
                // Every file in the folder is deleted, including earlier finished APKs, so at most
                // one release is kept. If listing fails, the result is null and nothing is
                // removed.
                dir.listFiles()?.forEach { it.delete() }
                val artifactUrl = release.artifact.url
                transport.read(artifactUrl) { stream, length ->
                    require(length < 0 || length == release.artifact.size) { "Unexpected content length" }
                    temporary.outputStream().use { output -> copyApk(stream, output, release.artifact, progress) }
                }
                validateApk(temporary, release)
                // Cancellation is checked once more before the rename, so a cancelled call never
                // leaves a finished APK in the folder.
                currentCoroutineContext().ensureActive()
                require(temporary.renameTo(complete)) { "Could not finalize APK" }
                complete
            }
        } catch (error: Throwable) {
            temporary.delete()
            complete.delete()
            throw error
        }
    }

    override fun cancelTransfer() = transport.cancel()

    override suspend fun validateReady(release: AppRelease, file: File) = withContext(Dispatchers.IO) {
        // Comparing canonical paths requires the file to sit directly in the update folder, after
        // resolving ".." segments and symlinks.
        require(file.canonicalFile.parentFile == directory.canonicalFile)
        verifyFile(file, release.artifact)
        validateApk(file, release)
    }

    private fun installedAbis(): List<String> {
        // The filter keeps the SUPPORTED_ABIS order, so the device's preferred ABI comes first.
        val present = ZipFile(context.applicationInfo.sourceDir).use { archive ->
            Build.SUPPORTED_ABIS.filter { abi -> archive.getEntry("lib/$abi/libgojni.so") != null }
        }
        require(present.isNotEmpty())
        return present
    }

    private fun validateApk(file: File, release: AppRelease) {
        val packageManager = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        @Suppress("DEPRECATION") val installed = packageManager.getPackageInfo(context.packageName, flags)
        @Suppress("DEPRECATION") val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalArgumentException("Not an APK")
        val applicationInfo = archive.applicationInfo
        require(applicationInfo != null && applicationInfo.minSdkVersion <= Build.VERSION.SDK_INT)
        require(archive.versionName == release.versionName)
        // The APK must contain the native library for the ABI named in the release's artifact.
        ZipFile(file).use { payload -> require(payload.getEntry("lib/${release.artifact.abi}/libgojni.so") != null) }
        // Package name, both version codes and both signer sets are passed on, comparing the
        // archive with the installed app and the manifest.
        ApkTrust.validate(
            archive.packageName,
            versionCode(archive),
            release.versionCode,
            versionCode(installed!!),
            signers(archive),
            signers(installed),
        )
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28)
            info.signingInfo?.apkContentsSigners
        else info.signatures
        // Missing signature data gives an empty set. Duplicate digests collapse into one entry.
        return signatures?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    private companion object {
        const val LATEST_URL = "https://updates.example/downloads/android-latest.json"
    }
}
