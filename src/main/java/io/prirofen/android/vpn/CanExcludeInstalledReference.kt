/*
 * Adapts AppRoutingCatalog.canExcludeInstalled to a one-argument function type by holding the
 * catalog as the bound receiver, along with the method's name and JVM signature.
 */
package io.prirofen.android.vpn

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppRoutingCatalog.canExcludeInstalled, used by AndroidPlatform.openTun.
internal class CanExcludeInstalledReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AppRoutingCatalog::class.java,
        "canExcludeInstalled",
        "canExcludeInstalled(Ljava/lang/String;)Z",
        0,
    ),
    (String) -> Any? {
    /**
     * The stored receiver is cast on every call, so a receiver that is not an AppRoutingCatalog
     * fails with ClassCastException here.
     */
    override fun invoke(packageName: String): Boolean = (receiver as AppRoutingCatalog).canExcludeInstalled(packageName)
}
