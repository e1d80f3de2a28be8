/*
 * Renders the TV layout of the VPN app: a fixed-width navigation column with one entry per TvPage,
 * and a right pane with an optional dismissible message above the selected page. The current page
 * is kept in saveable state as the enum name. It changes through the navigation items, page
 * callbacks, the back key and increments of mainScreenRequest, and each return to HOME requests
 * focus on the HOME navigation item. Every VPN and account action is handed to a caller-supplied
 * callback, so this code only chooses labels, enabled states and which callback a control fires.
 * TvHome picks one primary action from VpnState and AccessState by a priority-ordered when, and
 * TvTraffic formats byte counts with 1024-based units.
 */
package io.prirofen.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.canConnectVpn
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport
import io.prirofen.android.vpn.connectionDetailText
import io.prirofen.android.vpn.connectionStatusText

@Composable
fun GramTvScreen(
    state: VpnState,
    access: AccessState,
    dark: Boolean,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onCancelLogin: () -> Unit,
    onActivate: () -> Unit,
    onSelectServer: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSelectTransport: (VpnTransport) -> Unit,
    onSelectConnectionMode: (VpnConnectionMode) -> Unit,
    onDarkChange: (Boolean) -> Unit,
    onClearError: () -> Unit,
    onClearAccessMessage: () -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onCheckUpdates: (() -> Unit)? = null,
    importing: Boolean = false,
    serverLatencies: Map<String, ServerLatency> = emptyMap(),
    onServerListVisibilityChange: (Boolean) -> Unit = {},
    mainScreenRequest: Int = 0
) {
    // The page is stored as its name so rememberSaveable can keep it with the default saver across
    // recreation; valueOf on the next line turns it back into the enum.
    var pageName by rememberSaveable { mutableStateOf(TvPage.HOME.name) }
    val page = TvPage.valueOf(pageName)
    val homeFocus = remember { FocusRequester() }
    val colors = MaterialTheme.colorScheme
    // True only when the tunnel is DISCONNECTED or ERROR and no access flow or import is running.
    // It is passed as canChange to the servers and settings pages. For example, ERROR with nothing
    // busy gives true, while CONNECTED gives false whatever the access flags are.
    val idle = (state.status == VpnStatus.DISCONNECTED ||
        state.status == VpnStatus.ERROR) &&
        !access.busy &&
        !access.waitingForLogin &&
        !access.renewalRequired &&
        !importing
    // The holder always carries the newest callback, so the page-keyed effect below can call it
    // without restarting each time the caller passes a new lambda.
    val latestServerListVisibilityChange = rememberUpdatedState(onServerListVisibilityChange)
    // Runs on every page change and reports whether the server list is now the visible page. The
    // returned disposable gets the same holder, and Compose disposes it before the next page's
    // effect runs and when the screen leaves composition.
    DisposableEffect(page) {
        latestServerListVisibilityChange.value(page == TvPage.SERVERS)
        GramTvScreenDisposable(latestServerListVisibilityChange)
    }
    // Keyed on page, so focus moves to the HOME navigation item on first composition and on every
    // later switch back to HOME.
    LaunchedEffect(page) {
        if (page == TvPage.HOME) homeFocus.requestFocus()
    }
    // Works as a counter: each new positive value forces HOME and refocuses it, even if HOME is
    // already shown. The default 0 does nothing, and passing the same value again does not re-run
    // the effect.
    LaunchedEffect(mainScreenRequest) {
        if (mainScreenRequest > 0) {
            pageName = TvPage.HOME.name
            homeFocus.requestFocus()
        }
    }
    // Back is intercepted only off HOME; on HOME the press falls through to other handlers, so the
    // activity can handle it.
    BackHandler(enabled = page != TvPage.HOME) {
        pageName = TvPage.HOME.name
        homeFocus.requestFocus()
    }
    Row(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .safeDrawingPadding()
            .padding(horizontal = 30.dp, vertical = 26.dp)
            .testTag("tv-screen"),
        horizontalArrangement = Arrangement.spacedBy(30.dp)
    ) {
        // The navigation column has a fixed 176dp width, and the right column takes all remaining
        // width through weight.
        Column(
            Modifier
                .width(176.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                Modifier.padding(bottom = 25.dp),
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GramMark(Modifier.size(42.dp))
                Column {
                    Text(
                        "Gram VPN",
                        color = colors.onBackground,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "ДЛЯ ТЕЛЕВИЗОРА",
                        color = colors.onSurfaceVariant,
                        fontSize = 10.sp,
                        letterSpacing = 1.sp
                    )
                }
            }
            // Items follow TvPage declaration order. Each test tag comes from the lowercased name,
            // for example SERVERS gives "tv-nav-servers". Only the HOME item receives homeFocus,
            // so every focus request in this screen lands there.
            TvPage.entries.forEach { item ->
                val selected = page == item
                TvFocusSurface(
                    { pageName = item.name },
                    Modifier
                        .fillMaxWidth()
                        .testTag("tv-nav-${item.name.lowercase()}"),
                    selected = selected,
                    focusRequester = if (item == TvPage.HOME) homeFocus else null
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        GramIcon(
                            item.icon,
                            if (page == item) colors.onPrimary else colors.onSurface,
                            Modifier.size(24.dp)
                        )
                        Text(
                            item.label,
                            color = if (page == item) colors.onPrimary else colors.onSurface,
                            fontSize = 18.sp
                        )
                    }
                }
            }
            // The weighted spacer takes the leftover height, pushing the account hint and
            // remote-control hint to the bottom of the column.
            Spacer(Modifier.weight(1f))
            // The hint text depends only on whether the user is signed in.
            Text(
                if (access.signedIn) {
                    "Один аккаунт.\nВсе ваши устройства."
                } else {
                    "Войдите с телефона\nи смотрите свободно."
                },
                color = colors.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
            Text(
                "Пульт:  ↑ ↓ ← →  и OK",
                color = colors.onSurfaceVariant.copy(alpha = 0.65f),
                fontSize = 12.sp
            )
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            (state.errorMessage ?: access.message)?.let { message ->
                TvFocusSurface(
                    {
                        // The VPN error takes precedence over the access message, both for display
                        // and for what OK clears. If both are set, the access message appears once
                        // the error has been cleared.
                        if (state.errorMessage != null) onClearError() else onClearAccessMessage()
                    },
                    Modifier
                        .fillMaxWidth()
                        .testTag("tv-message-dismiss")
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(15.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            message,
                            Modifier.weight(1f),
                            color = colors.onSurface,
                            fontSize = 16.sp,
                            lineHeight = 21.sp
                        )
                        Text(
                            "OK · закрыть",
                            color = colors.primary,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            // Weight lets the page area fill the height left below the optional message card.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // An exhaustive when over TvPage; adding an entry requires a branch here and also
                // adds a navigation item automatically.
                when (page) {
                    TvPage.HOME -> TvHome(
                        state = state,
                        access = access,
                        dark = dark,
                        importing = importing,
                        onConnect = onConnect,
                        onDisconnect = onDisconnect,
                        onLogin = onLogin,
                        onActivate = onActivate,
                        onCancelLogin = onCancelLogin,
                        onOpenVpnSettings = onOpenVpnSettings,
                        onAccount = { pageName = TvPage.ACCOUNT.name },
                        onServers = { pageName = TvPage.SERVERS.name }
                    )
                    // Picking a server or automatic mode first calls the caller's callback and
                    // then returns to HOME. canChange is idle, so the page knows when a connection
                    // or login is in progress.
                    TvPage.SERVERS -> TvServers(
                        state = state,
                        access = access,
                        canChange = idle,
                        latencies = serverLatencies,
                        onSelect = {
                            onSelectServer(it)
                            pageName = TvPage.HOME.name
                        },
                        onAutomatic = {
                            onSelectConnectionMode(io.prirofen.android.vpn.VpnConnectionMode.AUTO)
                            pageName = TvPage.HOME.name
                        }
                    )
                    // The account page gets the login, logout, activation and cancel callbacks
                    // directly, without any page change attached.
                    TvPage.ACCOUNT -> TvAccount(
                        access = access,
                        state = state,
                        onLogin = onLogin,
                        onLogout = onLogout,
                        onActivate = onActivate,
                        onCancelLogin = onCancelLogin,
                        onOpenAccount = onOpenAccount
                    )
                    // Settings shares the same idle flag as the server page; onCheckUpdates may be
                    // null when the caller does not supply it.
                    TvPage.SETTINGS -> TvSettings(
                        state = state,
                        dark = dark,
                        canChange = idle,
                        onDarkChange = onDarkChange,
                        onSelectTransport = onSelectTransport,
                        onSelectConnectionMode = onSelectConnectionMode,
                        onOpenVpnSettings = onOpenVpnSettings,
                        onOpenLicenses = onOpenLicenses,
                        onCheckUpdates = onCheckUpdates
                    )
                }
            }
        }
    }
    // The QR dialog appears only when a login URL exists and waitingForLogin is true. It is
    // composed after the Row, so it appears on any page, and the renewal flag is passed through.
    access.loginQrUrl?.takeIf { access.waitingForLogin }?.let { url ->
        TvAccessQrDialog(
            url = url,
            renewal = access.renewalRequired,
            onCancel = onCancelLogin
        )
    }
}

/**
 * The home page: globe, traffic counters, status and detail text, one primary action button and a
 * card that opens the server page.
 */
@Composable
private fun TvHome(
    state: VpnState,
    access: AccessState,
    dark: Boolean,
    importing: Boolean,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onLogin: () -> Unit,
    onActivate: () -> Unit,
    onCancelLogin: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onAccount: () -> Unit,
    onServers: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val active =
        state.status == VpnStatus.CONNECTED || state.status == VpnStatus.CONNECTING
    // Builds a pair of label and handler, and the first matching branch wins. The active branches
    // come first, so every later branch applies only when the tunnel is neither connected nor
    // connecting. For example, CONNECTING with startedAtElapsedRealtime null gives the cancel
    // label, while CONNECTING with a start time gives the disconnect label; both call
    // onDisconnect.
    val action = when {
        // Empty handlers here and for the busy and waiting states match the enabled rule below,
        // which turns the button off in those states.
        state.status == VpnStatus.DISCONNECTING -> "Отключаем VPN…" to {}
        // Comparing with == true treats a null systemAlwaysOn or systemLockdown as false. When
        // either is true, an active tunnel is managed through system VPN settings instead of being
        // disconnected.
        active && (state.systemAlwaysOn == true || state.systemLockdown == true) ->
            "Управлять защитой" to onOpenVpnSettings
        active -> {
            val connecting = state.status == VpnStatus.CONNECTING &&
                state.startedAtElapsedRealtime == null
            (if (connecting) "Отменить подключение" else "Отключить VPN") to onDisconnect
        }
        importing || access.busy -> "Подождите…" to {}
        access.waitingForLogin -> "Ожидаем подтверждения" to {}
        access.renewalRequired -> "Подтвердить доступ" to onLogin
        access.subscriptionBlocked -> "Проверить подписку" to onAccount
        !access.signedIn && state.profileName == null -> "Войти с телефона" to onLogin
        // A managed device that already has a profile but that canConnectVpn rejects is sent to
        // the server page rather than connecting.
        access.managedDevice && !canConnectVpn(access, state) &&
            state.profileName != null -> "Выбрать сервер" to onServers
        // Activation is offered only when there is no profile and subscriptionStatus equals the
        // exact string "active"; any other status leads to the account page.
        state.profileName == null && access.subscriptionStatus == "active" ->
            "Активировать VPN" to onActivate
        state.profileName == null -> "Подписка и доступ" to onAccount
        // Retry after an error uses the same onConnect as a normal connect.
        state.status == VpnStatus.ERROR -> "Попробовать снова" to onConnect
        else -> "Подключить VPN" to onConnect
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TvSectionTitle(
            "Интернет на большом экране.",
            "Ваш PriroFen. Теперь с пульта."
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ConnectionGlobe(
                    Modifier
                        .size(270.dp)
                        .testTag("tv-original-globe"),
                    colors.primary,
                    state.status,
                    dark
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    TvTraffic("Получено", state.downloadBytes)
                    TvTraffic("Отправлено", state.uploadBytes)
                }
            }
            Column(
                Modifier.weight(1.1f),
                verticalArrangement = Arrangement.spacedBy(17.dp)
            ) {
                Text(
                    state.connectionStatusText(),
                    color = colors.onBackground,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Medium
                )
                // Access problems outrank the connection detail text, which in turn outranks the
                // CONNECTED and no-profile messages.
                Text(
                    when {
                        access.renewalRequired ->
                            "Подтвердите доступ с телефона, чтобы продолжить."
                        access.subscriptionBlocked ->
                            "Проверьте срок подписки и доступ этого телевизора."
                        access.waitingForLogin ->
                            "Отсканируйте QR-код телефоном и подтвердите вход."
                        state.connectionDetailText() != null -> state.connectionDetailText()!!
                        state.status == VpnStatus.CONNECTED ->
                            "Соединение проверено. Можно смотреть."
                        state.profileName == null ->
                            "Ваша подписка работает и на большом экране."
                        else -> "Нажмите OK — и смотрите без границ."
                    },
                    color = colors.onSurfaceVariant,
                    fontSize = 18.sp,
                    lineHeight = 25.sp
                )
                // The button is always disabled while DISCONNECTING. While active it stays enabled
                // whatever the access flags are; otherwise importing, busy or waiting for login
                // disables it. renewalRequired alone leaves it enabled.
                TvActionButton(
                    action.first,
                    action.second,
                    Modifier
                        .fillMaxWidth()
                        .testTag("tv-primary-action"),
                    enabled = state.status != VpnStatus.DISCONNECTING &&
                        (active || (!importing && !access.busy && !access.waitingForLogin)),
                )
                // Shown only during a pending login, as a second way to cancel besides the QR
                // dialog.
                if (access.waitingForLogin) {
                    TvActionButton("Отменить вход", onCancelLogin, Modifier.fillMaxWidth())
                }
                TvFocusSurface(
                    onServers,
                    Modifier
                        .fillMaxWidth()
                        .testTag("tv-home-servers")
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(17.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // The header reflects the connection mode only, not whether a server is
                        // currently in use.
                        Text(
                            if (state.connectionMode ==
                                io.prirofen.android.vpn.VpnConnectionMode.AUTO
                            ) {
                                "Автоматический выбор"
                            } else {
                                "Выбранный сервер"
                            },
                            color = colors.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // In AUTO mode while inactive, a placeholder is shown. In manual mode
                            // the name comes from the access server whose id equals
                            // selectedServer, then state.serverName, then a fallback label. In
                            // AUTO mode while active, state.serverName is used or a routing
                            // placeholder is shown. For example, manual mode with an unknown
                            // selectedServer and a null serverName shows the fallback label.
                            Text(
                                when {
                                    state.connectionMode ==
                                        io.prirofen.android.vpn.VpnConnectionMode.AUTO &&
                                        !active -> "Выберем при подключении"
                                    state.connectionMode !=
                                        io.prirofen.android.vpn.VpnConnectionMode.AUTO ->
                                        access.servers.firstOrNull {
                                            it.id == access.selectedServer
                                        }?.name ?: state.serverName
                                            ?: "Выбрать локацию"
                                    else -> state.serverName ?: "Выбираем маршрут…"
                                },
                                Modifier.weight(1f),
                                color = colors.onSurface,
                                fontSize = 19.sp
                            )
                            GramIcon(
                                GramIconType.CHEVRON_RIGHT,
                                colors.primary,
                                Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TvTraffic(label: String, bytes: Long) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            when {
                bytes >= 1_073_741_824L -> "%.1f ГБ".format(bytes / 1_073_741_824.0)
                bytes >= 1_048_576L -> "%.1f МБ".format(bytes / 1_048_576.0)
                bytes >= 1_024L -> "%.0f КБ".format(bytes / 1024.0)
                else -> "$bytes Б"
            },
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}
