/*
 * Immutable update-progress snapshot whose defaults describe a hidden phase with no release, file,
 * bytes or error.
 */
package io.prirofen.android.update

import java.io.File

data class UpdateState(
    val phase:UpdatePhase=UpdatePhase.HIDDEN,
    val release:AppRelease?=null,
    val bytes:Long=0,
    val file:File?=null,
    val errorMessage:String?=null,
    val requestInstall:Boolean=false,
    val installerReady:Boolean=false
)
