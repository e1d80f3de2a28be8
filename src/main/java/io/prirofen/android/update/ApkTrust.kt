/*
 * Validates an incoming APK against the installed app, throwing IllegalArgumentException when any
 * rule fails.
 */
package io.prirofen.android.update

object ApkTrust {
    /**
     * Requires the fixed package, incoming code equal to the manifest's and above the installed
     * one, and non-empty matching signer sets; codes 42, 42, 41 pass.
     */
    fun validate(packageName:String,incomingCode:Long,manifestCode:Long,installedCode:Long,incomingSigners:Set<String>,installedSigners:Set<String>){
        require(packageName == "io.prirofen.android")
        require(incomingCode == manifestCode)
        require(incomingCode > installedCode)
        require(installedSigners.isNotEmpty() && incomingSigners == installedSigners)
    }
}
