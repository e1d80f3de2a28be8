/*
 * Decides whether the app content or a login screen is shown. When access allows opening, the
 * content is rendered under a key tied to the account session. Otherwise the access state is
 * reduced to a GramAuthUiState phase, a VPN action and its label are chosen, and the same
 * arguments go to either the TV or the regular auth page.
 */
package io.prirofen.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.AccountAccessStatus
import io.prirofen.android.access.LoginProvider
import io.prirofen.android.vpn.VpnStatus

@Composable
fun GramAccountGate(
    access: AccessState,
    dark: Boolean,
    vpnStatus: VpnStatus,
    onLogin: (LoginProvider) -> Unit,
    onRetry: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onLogout: () -> Unit,
    onUpdates: () -> Unit,
    onLicenses: () -> Unit,
    onDisconnect: () -> Unit,
    systemProtection: Boolean = false,
    onVpnSettings: () -> Unit = {},
    television: Boolean = false,
    content: @Composable () -> Unit,
) {
    if (access.canOpenApplication) {
        // Restart the content from scratch whenever the account session changes.
        key(access.accountUiSession) {
            content()
        }
        return
    }

    val retrySaved = access.accountAccessStatus == AccountAccessStatus.RETRY_REQUIRED
    // The first matching branch wins, so a busy state that is also waiting for login shows
    // WAITING. A message while renewal is required falls through to INITIAL unless a saved-session
    // retry is required.
    val phase = when {
        access.accountAccessStatus == AccountAccessStatus.CHECKING -> GramAuthPhase.RESTORING
        access.waitingForLogin -> GramAuthPhase.WAITING
        access.busy -> GramAuthPhase.LAUNCHING
        retrySaved || (access.message != null && !access.renewalRequired) -> GramAuthPhase.ERROR
        else -> GramAuthPhase.INITIAL
    }
    // VPN counts as active during transitions too, so disconnect is offered while it is still
    // connecting.
    val vpnActive = vpnStatus in listOf(
        VpnStatus.CONNECTED,
        VpnStatus.CONNECTING,
        VpnStatus.DISCONNECTING,
    )
    // Resume is offered only while waiting for login with no QR URL to show.
    val state = GramAuthUiState(
        phase = phase,
        message = access.message,
        canResume = access.waitingForLogin && access.loginQrUrl == null,
        qrUrl = access.loginQrUrl,
        retrySavedSession = retrySaved,
        provider = access.loginProvider,
    )
    // System protection takes precedence and offers VPN settings even when the VPN is idle; a null
    // action hides the button.
    val vpnAction = when {
        systemProtection -> onVpnSettings
        vpnActive -> onDisconnect
        else -> null
    }
    val vpnActionLabel = when {
        systemProtection -> "Настройки VPN"
        vpnStatus == VpnStatus.DISCONNECTING -> "Отключаем VPN…"
        else -> "Отключить VPN"
    }
    val renewalAccount = access.renewalAccount
    // When a saved session needs a retry, switching account logs out instead of just cancelling
    // the login.
    val switchAccount = if (retrySaved) onLogout else onCancel

    if (television) {
        GramTvAuthPage(
            state = state,
            dark = dark,
            onStart = onLogin,
            onResume = onResume,
            onCancel = switchAccount,
            onUpdates = onUpdates,
            onLicenses = onLicenses,
            onDisconnect = vpnAction,
            disconnectLabel = vpnActionLabel,
            disconnectEnabled = systemProtection || vpnStatus != VpnStatus.DISCONNECTING,
            confirmationRequired = renewalAccount,
            onRetry = onRetry,
        )
        return
    }

    GramAuthPage(
        state = state,
        dark = dark,
        onStart = onLogin,
        onResume = onResume,
        onCancel = switchAccount,
        onUpdates = onUpdates,
        onLicenses = onLicenses,
        onDisconnect = vpnAction,
        disconnectLabel = vpnActionLabel,
        disconnectEnabled = systemProtection || vpnStatus != VpnStatus.DISCONNECTING,
        confirmationRequired = renewalAccount,
        onRetry = onRetry,
    )
}
