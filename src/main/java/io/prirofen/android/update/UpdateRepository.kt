package io.prirofen.android.update

import java.io.File

interface UpdateRepository {
    suspend fun latest(): AppRelease?
    suspend fun download(release: AppRelease, progress: (Long) -> Unit): File
    suspend fun validateReady(release: AppRelease, file: File)
    /**
     * Failure to delete is ignored, since File.delete returns false rather than throwing.
     */
    fun discard(file: File) {
        file.delete()
    }

    fun cancelTransfer() = Unit
}
