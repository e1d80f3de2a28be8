/*
 * Declares the update backend contract and its SHA-256 helpers. copyApk hashes a download as it
 * writes it, verifyFile rehashes a stored file, and sha256 hashes a byte array. The file checks
 * compare lowercase hex against the artifact's sha256, which ReleaseManifest has already
 * lowercased, and they check for coroutine cancellation once per 64 KiB chunk.
 */
package io.prirofen.android.update

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

interface UpdateRepository {
    suspend fun latest(): AppRelease?
    suspend fun download(release: AppRelease, progress: (Long) -> Unit): File
    suspend fun validateReady(release: AppRelease, file: File)
    fun discard(file: File) {
        file.delete()
    }

    fun cancelTransfer() = Unit
}

/**
 * Negative bytes still give two digits: -1 formats as "ff".
 */
private fun hex(bytes:ByteArray):String=bytes.joinToString(""){"%02x".format(it)}

// Streams the APK to output while hashing it; fails if the size or SHA-256 differs from the announced artifact.
suspend fun copyApk(input:InputStream,output:OutputStream,artifact:ApkArtifact,progress:(Long)->Unit){
 val digest=MessageDigest.getInstance("SHA-256"); val buffer=ByteArray(65536); var total=0L
 // The size check runs before the write, so a chunk that overshoots throws without reaching
 // output; progress gets the running total, e.g. 65536, then 131072.
 while(true){coroutineContext.ensureActive(); val read=input.read(buffer); if(read==-1)break; total+=read; require(total<=artifact.size){"APK exceeds announced size"}; digest.update(buffer,0,read); output.write(buffer,0,read); progress(total)}
 // A short stream fails here, with output already holding the partial bytes.
 require(total==artifact.size&&hex(digest.digest())==artifact.sha256){"APK checksum mismatch"}
}


internal suspend fun verifyFile(file:File,artifact:ApkArtifact){
 // The length is compared first, which rejects a truncated file without hashing it.
 require(file.length()==artifact.size); val digest=MessageDigest.getInstance("SHA-256")
 file.inputStream().use{input->val buffer=ByteArray(65536);while(true){coroutineContext.ensureActive();val read=input.read(buffer);if(read==-1)break;digest.update(buffer,0,read)}}
 require(hex(digest.digest())==artifact.sha256)
}

internal fun sha256(bytes:ByteArray)=hex(MessageDigest.getInstance("SHA-256").digest(bytes))
