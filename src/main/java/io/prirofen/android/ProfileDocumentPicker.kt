/*
 * Sets up the system document picker for choosing a profile file, and hands the chosen URI to
 * ImportProfileAction. The contract builds on the standard open-document contract, and mimeTypes
 * gives the wildcard filter passed to it as input.
 */
package io.prirofen.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

import androidx.activity.result.contract.ActivityResultContracts

object ProfileDocumentPicker {
    fun mimeTypes(): Array<String> = arrayOf("*/*")

    /**
     * Adding CATEGORY_OPENABLE limits the picker to documents whose content can be opened as a
     * stream.
     */
    val contract: ActivityResultContracts.OpenDocument = object : ActivityResultContracts.OpenDocument() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            super.createIntent(context, input)
                .addCategory(Intent.CATEGORY_OPENABLE)
    }

    /**
     * Imports the picked document for the account session that opened the picker.
     */
    suspend fun importDocument(
        activity: MainActivity,
        session: String?,
        uri: Uri,
        importInProgress: MutableState<Boolean>,
        importMessage: MutableState<String?>,
    ) = ImportProfileAction(activity, session, uri, importInProgress, importMessage)()
}
