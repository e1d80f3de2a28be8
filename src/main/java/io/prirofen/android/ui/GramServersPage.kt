/*
 * Renders the server-picker screen as one scrolling radio group: an automatic-selection card, a
 * collapsible legend for the latency bars, one card per server, an empty-state notice and an
 * add-access button. GramServersPage derives every flag it needs from the passed VpnState and
 * AccessState, and reports choices only through its callbacks. GramServerRow draws a single server
 * card and, for servers without the BYPASS transport, adds a ServerLatencyBadge and
 * ServerLatencyBars. Both use serverLatencyQuality for the same ServerLatency. pingText builds the
 * number-plus-unit label that the badge both measures and shows, so the badge width fits the real
 * label.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.ServerChoice
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.ServerLatencyStatus
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport

/**
 * Holds no state of its own besides the legend toggle. Selecting a server, switching to automatic,
 * going back and adding access are all passed to the caller's lambdas. onSelectAutomatic defaults
 * to a no-op, so the automatic card does nothing unless a handler is given. serverLatencies is
 * keyed by server id.
 */
@Composable
fun GramServersPage(
    state: VpnState,
    access: AccessState,
    canChange: Boolean,
    canImport: Boolean,
    onBack: () -> Unit,
    onSelectServer: (String) -> Unit,
    onAddAccess: () -> Unit,
    onSelectAutomatic: () -> Unit = {},
    serverLatencies: Map<String, ServerLatency> = emptyMap(),
    backDescription: String = "Назад на главную",
) {
    val colors = MaterialTheme.colorScheme
    // Drives the highlight of the automatic card, the server filter and the empty-state wording.
    val isAutomaticMode = state.connectionMode == VpnConnectionMode.AUTO
    // True only when a profile is loaded, the device is not managed and the account has no
    // servers. It then shortens the automatic subtitle and picks the imported-profile empty
    // message. Because servers are empty in that case, visibleServers is empty as well.
    val importedProfileOnly = state.profileName != null &&
        !access.managedDevice &&
        access.servers.isEmpty()
    // Servers are filtered by transport before display. Example with selectedTransport X in manual
    // mode: protocols [X] and [BYPASS] stay, while [Y] and [] are dropped. In automatic mode, or
    // when BYPASS itself is selected, any server with at least one protocol stays.
    val visibleServers = access.servers.filter { choice ->
        if (isAutomaticMode || state.selectedTransport == VpnTransport.BYPASS) {
            choice.protocols.isNotEmpty()
        } else {
            // Manual mode keeps a server if it offers BYPASS or the currently selected transport.
            choice.protocols.contains(VpnTransport.BYPASS) ||
                choice.protocols.contains(state.selectedTransport)
        }
    }
    // rememberSaveable keeps the legend open or closed across recreation of the screen, for
    // example on rotation.
    var qualityLegendExpanded by rememberSaveable { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().testTag("servers-page")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 20.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 48dp size gives the back icon a full touch target. The content description is
            // what screen readers announce, because the icon itself carries no text.
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(48.dp).testTag("servers-back").semantics { contentDescription = backDescription },
            ) { GramIcon(GramIconType.BACK, colors.onSurface) }
            Spacer(Modifier.width(8.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("Выберите сервер", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Отклик с вашего устройства",
                    modifier = Modifier.testTag("server-latency-caption"),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }

        // selectableGroup together with Role.RadioButton on each row exposes the automatic card
        // and the server cards to accessibility services as one radio group. weight(1f) lets the
        // list take the remaining height below the header.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().selectableGroup().testTag("servers-list"),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The automatic card is always the first item, even when no servers are visible.
            item(key = "automatic") {
                val autoSelected = isAutomaticMode
                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = if (autoSelected) colors.primaryContainer else colors.surface,
                    border = BorderStroke(
                        1.dp,
                        if (autoSelected) colors.primary.copy(alpha = 0.5f) else colors.outline.copy(alpha = 0.65f),
                    ),
                ) {
                    // The card can be tapped only when changes are allowed and a profile exists.
                    // Without a profile, automatic mode stays disabled even if canChange is true.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .testTag("server-row-auto")
                            .clip(RoundedCornerShape(22.dp))
                            .selectable(
                                selected = autoSelected,
                                enabled = canChange && state.profileName != null,
                                role = Role.RadioButton,
                                onClick = onSelectAutomatic,
                            )
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GramIcon(GramIconType.GLOBE, colors.primary, Modifier.size(36.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text("Автоматически", style = MaterialTheme.typography.titleMedium)
                            // The shorter subtitle is used for an imported profile alone, which
                            // has no server list.
                            Text(
                                if (importedProfileOnly) {
                                    "Подберём быстрое соединение."
                                } else {
                                    "Подберём быстрое соединение. Страна может измениться."
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.onSurfaceVariant,
                            )
                            // While automatic selection is still running, the progress line is
                            // shown instead of the connected summary. The two are exclusive.
                            if (autoSelected && state.autoSelecting) {
                                Text(
                                    "Выбираем подключение…",
                                    modifier = Modifier.testTag("server-auto-selection"),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = colors.primary,
                                )
                            } else if (autoSelected &&
                                state.status == VpnStatus.CONNECTED &&
                                state.activeTransport != null
                            ) {
                                // The active server is looked up in the full server list, not in
                                // visibleServers, so it is still named even if the current
                                // transport filter hides it.
                                val activeServer = access.servers.firstOrNull { it.id == state.activeServerId }
                                // Blank or missing parts are dropped before joining. An active id
                                // that matches no server leaves only the transport name; a blank
                                // city is skipped, giving "country · transport".
                                val activeLabel = listOfNotNull(
                                    activeServer?.country?.let(::countryDisplayName),
                                    activeServer?.city?.takeIf(String::isNotBlank),
                                    state.activeTransport?.let(::tvTransportName),
                                ).joinToString(" · ")
                                Text(
                                    "Подключено: $activeLabel",
                                    modifier = Modifier.testTag("server-auto-active"),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = colors.primary,
                                )
                                // Zero or negative latency and load outside 0..100 are dropped.
                                // Example: latency 85 and load 40 give "Отклик 85 мс · Загрузка
                                // 40%"; latency 0 and load 120 give an empty string.
                                val activeMetrics = listOfNotNull(
                                    state.activeLatencyMs?.takeIf { it > 0 }?.let { "Отклик $it мс" },
                                    state.activeLoadPercent?.takeIf { it in 0..100 }?.let { "Загрузка $it%" },
                                ).joinToString(" · ")
                                // The metrics line is omitted entirely when neither value passed
                                // its range check.
                                if (activeMetrics.isNotEmpty()) {
                                    Text(
                                        "При выборе: $activeMetrics",
                                        modifier = Modifier.testTag("server-auto-metrics"),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = colors.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The legend header appears only when at least one server card follows it.
            if (visibleServers.isNotEmpty()) {
                item(key = "quality-legend") {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(start = 14.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "СЕРВЕРЫ",
                                style = MaterialTheme.typography.labelMedium,
                                color = colors.onSurfaceVariant,
                            )
                            // The button only flips the saved flag. stateDescription tells screen
                            // readers whether the legend is currently expanded.
                            IconButton(
                                onClick = { qualityLegendExpanded = !qualityLegendExpanded },
                                modifier = Modifier.size(48.dp)
                                    .testTag("server-quality-help")
                                    .semantics {
                                        contentDescription = "Как читать полоски отклика"
                                        stateDescription = if (qualityLegendExpanded) "Развёрнуто" else "Свёрнуто"
                                    },
                            ) {
                                // Draws the help glyph by hand inside an 18dp box: a ring, a dot
                                // and a short vertical stroke, all in onSurfaceVariant.
                                Canvas(Modifier.size(18.dp)) {
                                    // The stroke width is converted from dp so the glyph keeps the
                                    // same thickness at any screen density.
                                    val stroke = 1.6f.dp.toPx()
                                    // The radius is 42% of the smaller side, about 7.6dp in an
                                    // 18dp box. With the stroke centred on that radius, the ring
                                    // stays inside the canvas.
                                    drawCircle(
                                        color = colors.onSurfaceVariant,
                                        radius = size.minDimension * 0.42f,
                                        style = Stroke(width = stroke),
                                    )
                                    // The dot is centred at 32% of the height, with a radius of
                                    // just over half the stroke width.
                                    drawCircle(
                                        color = colors.onSurfaceVariant,
                                        radius = stroke * 0.55f,
                                        center = Offset(size.width / 2f, size.height * 0.32f),
                                    )
                                    // The stroke runs from 48% to 72% of the height on the centre
                                    // line. Round caps extend it by half the stroke width at each
                                    // end.
                                    drawLine(
                                        color = colors.onSurfaceVariant,
                                        start = Offset(size.width / 2f, size.height * 0.48f),
                                        end = Offset(size.width / 2f, size.height * 0.72f),
                                        strokeWidth = stroke,
                                        cap = StrokeCap.Round,
                                    )
                                }
                            }
                        }
                        // The legend text describes the bar counts that ServerLatencyBars draws.
                        // Its millisecond ranges come from this string only; the bar count itself
                        // comes from serverLatencyQuality.
                        if (qualityLegendExpanded) {
                            Text(
                                "Полоски показывают отклик по пингу:\n" +
                                    "4–3 полоски · до 150 мс\n" +
                                    "2 полоски · 151–250 мс\n" +
                                    "1 полоска · больше 250 мс\n" +
                                    "Серые — замера пока нет. Перечёркнутые — нет ответа.",
                                modifier = Modifier.fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 4.dp)
                                    .testTag("server-quality-legend"),
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            // Each card is drawn by GramServersItem, which receives the same filtered list and the
            // index, together with the mode, access and callbacks. Keys and content types are
            // built from visibleServers, so both must stay in step with this list.
            items(
                visibleServers.size,
                key = GramServersItemKey({ it.id }, visibleServers),
                contentType = GramServersItemContentType(GramServersNullContentType, visibleServers),
            ) { index ->
                GramServersItem(visibleServers, isAutomaticMode, access, canChange, onSelectServer, serverLatencies, index)
            }
            // The empty notice replaces the server cards. Its message is chosen in priority order.
            if (visibleServers.isEmpty()) {
                item {
                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = colors.surface,
                        border = BorderStroke(1.dp, colors.outline.copy(alpha = 0.65f)),
                    ) {
                        Text(
                            text = when {
                                // The imported-profile case wins over automatic mode. The generic
                                // protocol message is shown only in manual mode with no matching
                                // servers.
                                importedProfileOnly -> "Используется импортированный профиль. Для списка серверов войдите в аккаунт или добавьте ссылку Gram VPN."
                                isAutomaticMode -> "Серверов пока нет. Список обновится после активации доступа."
                                else -> "Для выбранного протокола серверов пока нет."
                            },
                            modifier = Modifier.fillMaxWidth().padding(20.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                }
            }
            // The add-access button is always last in the list. It is disabled rather than hidden
            // when importing is not allowed; heightIn keeps a 48dp minimum touch height.
            item {
                TextButton(
                    onClick = onAddAccess,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = canImport,
                    content = addAccessButtonContent,
                )
            }
        }
    }
}

/**
 * Renders one server card. selected picks the highlighted colours and the radio state, and enabled
 * controls both tapping and the dimmed country title. The caller supplies the latency for this
 * server.
 */
@Composable
internal fun GramServerRow(
    server: ServerChoice,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    latency: ServerLatency,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(22.dp),
                        color = if (selected) colors.primaryContainer else colors.surface,
                        border = BorderStroke(
                            1.dp,
                            if (selected) colors.primary.copy(alpha = 0.5f) else colors.outline.copy(alpha = 0.65f),
                        ),
                    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Cards narrower than 320dp switch to a compact layout. It uses a 28dp flag, 8dp
            // spacing and 10dp side padding, instead of 36dp, 12dp and 16dp.
            val compact = maxWidth < 320.dp
            val flagWidth = if (compact) 28.dp else 36.dp
            val rowSpacing = if (compact) 8.dp else 12.dp
            // The clip is applied before selectable so the ripple follows the 22dp rounded corners
            // of the Surface.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .testTag("server-row-${server.id}")
                    .clip(RoundedCornerShape(22.dp))
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = onSelect,
                    )
                    .padding(
                        horizontal = if (compact) 10.dp else 16.dp,
                        vertical = 18.dp,
                    ),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(rowSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CountryFlag(
                        server.country,
                        modifier = Modifier.size(width = flagWidth, height = 24.dp)
                            .testTag("server-flag-${server.id}"),
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // BYPASS servers show a fixed mode label in place of the country name.
                        // That label takes priority even if the server also lists other protocols.
                        Text(
                            text = if (server.protocols.contains(VpnTransport.BYPASS)) {
                                "Обход БС"
                            } else {
                                countryDisplayName(server.country)
                            },
                            modifier = Modifier.testTag("server-country-${server.id}"),
                            style = MaterialTheme.typography.titleMedium,
                            color = colors.onSurface.copy(alpha = if (enabled) 1f else 0.6f),
                        )
                        Text(
                            text = if (server.protocols.contains(VpnTransport.BYPASS)) {
                                "Пробный режим · Румыния"
                            } else {
                                // A city that is empty or whitespace-only after trimming, such as
                                // "  ", falls back to the placeholder.
                                server.city.trim().ifBlank { "Город не указан" }
                            },
                            modifier = Modifier.testTag("server-city-${server.id}"),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                    // BYPASS servers get no latency badge or bars, so no latency is shown for them
                    // even if one was measured.
                    if (!server.protocols.contains(VpnTransport.BYPASS)) {
                        ServerLatencyBadge(server.id, latency)
                        ServerLatencyBars(server.id, latency)
                    }
                }
                if (server.protocols.contains(VpnTransport.BYPASS)) {
                    Text(
                        text = "Для сообщений и лёгких страниц. Скорость ограничена; доступность зависит от оператора.",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                }
                // Any readiness value other than exactly "ready" adds a status line. The start
                // padding of flagWidth plus rowSpacing, 48dp normally or 36dp compact, lines it up
                // under the title column.
                if (server.readiness != "ready") {
                    Text(
                        text = when {
                            // The capacity reason is checked first, so it wins over a "preparing"
                            // readiness. Every other non-ready state gets the generic unavailable
                            // text.
                            server.unavailableReason == "capacity" -> "Сервер занят. Повторите позже."
                            server.readiness == "preparing" -> "Готовится"
                            else -> "Временно недоступен"
                        },
                        modifier = Modifier.padding(start = flagWidth + rowSpacing, top = 4.dp)
                            .testTag("server-readiness-${server.id}"),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Shows the measured ping, a spinner while measuring, a two-line no-response text, or a dash. All
 * of these appear in a fixed-size box, so rows do not shift as statuses change.
 */
@Composable
private fun ServerLatencyBadge(serverId: String, latency: ServerLatency) {
    val colors = MaterialTheme.colorScheme
    // A number is shown only for AVAILABLE status with a positive latency. AVAILABLE with 0 or
    // null latency falls through to the dash.
    val value = latency.latencyMs?.takeIf { latency.status == ServerLatencyStatus.AVAILABLE && it > 0L }
    val measuring = latency.status == ServerLatencyStatus.MEASURING
    val quality = serverLatencyQuality(latency)
    // The quality label is used only in the description that carries a number. Quality 4, 3 and 2
    // get their own wording, and any other value reads as high latency.
    val qualityLabel = when (quality) {
        4 -> "Быстрый отклик"
        3 -> "Хороший отклик"
        2 -> "Повышенная задержка"
        else -> "Высокая задержка"
    }
    // The cases are checked in order, so a present value always wins. Screen readers get this text
    // because the box merges its children's semantics.
    val badgeDescription = when {
        value != null -> "Пинг до сервера: $value мс. $qualityLabel"
        measuring -> "Измеряем пинг до сервера"
        latency.status == ServerLatencyStatus.UNREACHABLE -> "Пинг до сервера: нет ответа"
        else -> "Пинг до сервера ещё не измерен"
    }
    // Tabular figures give every digit the same width, so the measured sample below bounds any
    // four-digit value.
    val latencyStyle = MaterialTheme.typography.labelLarge.copy(
        fontFeatureSettings = "tnum",
    )
    val unitStyle = SpanStyle(
        color = colors.onSurfaceVariant,
        fontSize = MaterialTheme.typography.labelSmall.fontSize,
    )
    // Measures the widest expected label, "9999 мс", in the real styles. The same pingText call is
    // used here as for real values, so the unit's smaller span is included in the width.
    val sampleValue = rememberTextMeasurer().measure(
        text = pingText(unitStyle, 9_999L),
        style = latencyStyle,
        maxLines = 1,
    )
    val lineHeight = with(LocalDensity.current) {
        MaterialTheme.typography.bodySmall.lineHeight.toDp()
    }
    // Example: if the sample measures 58dp, the width becomes 62dp and is then raised to the 64dp
    // minimum. A wider font keeps its measured width plus 4dp.
    val badgeWidth = with(LocalDensity.current) { sampleValue.size.width.toDp() + 4.dp }.coerceAtLeast(64.dp)
    // Two lines of bodySmall are reserved so the two-line no-response text fits. With a 16dp line
    // height this gives exactly the 32dp minimum.
    val badgeHeight = maxOf(32.dp, lineHeight * 2f)
    Box(
        modifier = Modifier.width(badgeWidth)
            .height(badgeHeight)
            .testTag("server-latency-$serverId")
            .semantics(mergeDescendants = true) { contentDescription = badgeDescription },
        contentAlignment = Alignment.Center,
    ) {
        when {
            measuring -> {
                // clearAndSetSemantics removes the spinner's own progress semantics, so only the
                // box's "measuring" description is announced.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp).clearAndSetSemantics {},
                    strokeWidth = 1.5.dp,
                    color = colors.onSurfaceVariant,
                )
            }
            latency.status == ServerLatencyStatus.UNREACHABLE -> {
                Text(
                    text = "Нет\nответа",
                    modifier = Modifier.testTag("server-latency-value-$serverId"),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            else -> {
                Text(
                    text = if (value == null) {
                        // The dash is shown for NOT-yet-measured states and for AVAILABLE results
                        // without a positive value. It uses the muted colour, as set below.
                        AnnotatedString("—")
                    } else {
                        pingText(unitStyle, value)
                    },
                    modifier = Modifier.testTag("server-latency-value-$serverId"),
                    style = latencyStyle,
                    color = if (value != null) {
                        colors.onSurface
                    } else {
                        colors.onSurfaceVariant
                    },
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws four rising bars, lighting the first quality bars in a colour picked by quality and theme.
 * An UNREACHABLE status adds a diagonal strike over them.
 */
@Composable
private fun ServerLatencyBars(serverId: String, latency: ServerLatency) {
    val colors = MaterialTheme.colorScheme
    // The theme is inferred from the surface colour rather than passed in, so the palette follows
    // whatever colour scheme is active.
    val darkTheme = colors.surface.luminance() < 0.5f
    val quality = serverLatencyQuality(latency)
    // Quality 4 and 3 share one colour, 2 has its own, and every other value uses the third
    // colour. Each theme has its own set of three.
    val activeColor = if (darkTheme) {
        when (quality) {
            4, 3 -> Color(0xFF65DEAD)
            2 -> Color(0xFFEDBD62)
            else -> Color(0xFFFA8797)
        }
    } else {
        when (quality) {
            4, 3 -> Color(0xFF18845C)
            2 -> Color(0xFFB77C13)
            else -> Color(0xFFD34B5E)
        }
    }
    val inactiveColor = if (darkTheme) Color(0xFF3A4A5E) else Color(0xFFD8E1EB)
    // Bar heights increase left to right; the tallest, 25dp, fits inside the 26dp box.
    val heights = listOf(8.dp, 13.dp, 19.dp, 25.dp)
    // Four 5dp bars in 29dp with SpaceBetween leave three 3dp gaps. Bottom alignment makes them
    // rise from a shared baseline.
    Box(
        modifier = Modifier.size(width = 29.dp, height = 26.dp).testTag("server-quality-$serverId"),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            heights.forEachIndexed { index, barHeight ->
                val active = index < quality
                Box(
                    modifier = Modifier.width(5.dp)
                        .height(barHeight)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (active) activeColor else inactiveColor)
                        .testTag("server-quality-bar-$serverId-${index + 1}"),
                )
            }
        }
        // The strike is drawn on top of the bars because it comes after the Row inside the Box.
        if (latency.status == ServerLatencyStatus.UNREACHABLE) {
            Canvas(Modifier.fillMaxSize()) {
                // The line runs from near the bottom-left to near the top-right, inset 2dp
                // vertically, across the full width.
                drawLine(
                    color = colors.onSurfaceVariant,
                    start = Offset(0f, size.height - 2.dp.toPx()),
                    end = Offset(size.width, 2.dp.toPx()),
                    strokeWidth = 1.7.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Produces "<value> мс", with the number in the surrounding text style and the unit in unitStyle.
 * The badge relies on this for both measuring and display.
 */
private fun pingText(unitStyle: SpanStyle, value: Long) =
    androidx.compose.ui.text.buildAnnotatedString {
        append(value.toString())
        // The unit style is pushed only around the unit text and popped right after, so the number
        // keeps the base style.
        pushStyle(unitStyle)
        append(" мс")
        pop()
    }
