/*
 * Tracks a single selected network and turns its scattered callbacks into effects: available
 * switches selection and wipes stored metadata, capabilities and link fill it in, and lost or
 * confirmUnavailable withdraw it. Updates naming any other network return an empty effect. Each
 * complete, suitable and usable pair is published once per distinct value, and recoveryAvailable
 * reports true unless the same network keeps the same path without an intervening new selection or
 * outage.
 */
package io.prirofen.android.vpn

/**
 * Combines capabilities and link properties of the selected network.
 *
 * Both must belong to the selected network before an interface is published.
 */
internal class UnderlyingNetworkReducer {
    private var capabilities: UnderlyingCapabilities? = null
    private var link: UnderlyingLink? = null
    /**
     * Set by markUnavailable and cleared only by a complete evaluate, so repeated losses emit
     * Unavailable once.
     */
    private var unavailable = false
    /** Set after a new selection or a loss; the next publication then reports recovery. */
    private var selectionNeedsRecovery = false

    var selectedNetwork: Long? = null
        private set
    var published: UnderlyingInterface? = null
        private set
    /**
     * Read by confirmUnavailable, which acts only while this is true, that is after a new
     * selection or incomplete metadata.
     */
    var awaitingMetadata = false
        private set

    fun available(network: Long): UnderlyingNetworkEffect =
        if (selectedNetwork != network) {
            selectedNetwork = network
            capabilities = null
            link = null
            awaitingMetadata = true
            selectionNeedsRecovery = true
            UnderlyingNetworkEffect(selectionChanged = true)
        } else {
            UnderlyingNetworkEffect()
        }

    fun capabilities(
        network: Long,
        value: UnderlyingCapabilities,
    ): UnderlyingNetworkEffect {
        if (selectedNetwork != network) return UnderlyingNetworkEffect()
        capabilities = value
        return evaluate()
    }

    fun link(network: Long, value: UnderlyingLink): UnderlyingNetworkEffect {
        if (selectedNetwork != network) return UnderlyingNetworkEffect()
        link = value
        return evaluate()
    }

    fun lost(network: Long): UnderlyingNetworkEffect {
        if (selectedNetwork != network) return UnderlyingNetworkEffect()
        selectedNetwork = null
        capabilities = null
        link = null
        awaitingMetadata = false
        return markUnavailable(selectionChanged = true)
    }

    /** Marks the selected network unavailable only while its metadata is still pending. */
    fun confirmUnavailable(network: Long): UnderlyingNetworkEffect {
        if (selectedNetwork != network || !awaitingMetadata) return UnderlyingNetworkEffect()
        return markUnavailable()
    }

    private fun evaluate(): UnderlyingNetworkEffect {
        val network = selectedNetwork ?: return UnderlyingNetworkEffect()
        val capabilities = capabilities
        val link = link
        // A missing or rejected half leaves any earlier publication in place but reopens the
        // pending window for confirmUnavailable.
        if (capabilities == null || !capabilities.suitable || link == null || !link.usable) {
            awaitingMetadata = true
            return UnderlyingNetworkEffect()
        }

        val candidate = UnderlyingInterface(network, link, capabilities)
        val current = published
        // Example: network 7 is published, then a link with the same path but MTU 1400 instead of
        // 1500 publishes again with recoveryAvailable null; a changed address instead yields true.
        val canInstallInPlace = !selectionNeedsRecovery &&
            !unavailable && current != null && current.network == network &&
            current.link.samePath(link)
        // An identical candidate, such as a repeated capabilities update, produces no publication.
        val change = candidate.takeIf { it != current }
            ?.let(InterfacePublication::Available)
        published = candidate
        unavailable = false
        awaitingMetadata = false
        selectionNeedsRecovery = false
        return UnderlyingNetworkEffect(
            publication = change,
            recoveryAvailable = true.takeUnless { canInstallInPlace },
        )
    }

    private fun markUnavailable(selectionChanged: Boolean = false): UnderlyingNetworkEffect {
        // Captured before overwriting so a second call leaves publication and recoveryAvailable
        // null.
        val alreadyUnavailable = unavailable
        unavailable = true
        selectionNeedsRecovery = true
        published = null
        return UnderlyingNetworkEffect(
            selectionChanged = selectionChanged,
            publication = InterfacePublication.Unavailable.takeUnless {
                alreadyUnavailable
            },
            recoveryAvailable = false.takeUnless { alreadyUnavailable },
        )
    }
}
