package com.seldafen.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The tunnel settings, encoded to and decoded from JSON; every field has a default, and only
 * values that differ from their defaults are written.
 */
@Serializable
data class TunnelSettings(
    public val killSwitch: Boolean = false,
    public val onDemand: OnDemandSetting = OnDemandSetting.NEVER,
    public val trustedNetworks: List<String> = emptyList(),
    public val dns: DNSChoice = DNSChoice.AUTOMATIC,
    public val customDNS: List<String> = emptyList(),
    public val routeAllApps: Boolean = false,
    public val allowLocalNetwork: Boolean = true,
    public val excludedApps: List<String> = emptyList(),
    public val includedApps: List<String> = emptyList(),
    public val splitTunnelMode: SplitTunnelMode? = null,
    public val hopSetting: HopSetting = HopSetting.fallback,
    public val portRotation: PortRotationSetting = PortRotationSetting.AUTOMATIC,
    public val autoSwitchOff: Boolean = false,
    public val captureSession: Boolean = false,
) {
    /** Auto-switch is the inverse of the stored flag. */
    val autoSwitch: Boolean get() = !autoSwitchOff

    /** The split mode in force: an explicit stored one wins; absent, exclude while any app is
     * excluded, otherwise include. */
    val effectiveSplitTunnelMode: SplitTunnelMode
        get() = splitTunnelMode ?: when {
            // When both lists are non-empty and no mode is stored, exclude wins.
            excludedApps.isNotEmpty() -> SplitTunnelMode.EXCLUDE
            else -> SplitTunnelMode.INCLUDE
        }

    /** Toggle `packageName` in the list the effective mode owns, pinning the resolved mode. */
    fun withSplitAppToggled(packageName: String): TunnelSettings {
        // Removes the first occurrence when present, otherwise appends.
        fun toggled(list: List<String>, s: String): List<String> =
            if (list.contains(s)) list - s else list + s

        // The mode is resolved once and stored in the copy. For example, with excludedApps ["a"]
        // and no stored mode, toggling "a" empties the list but keeps EXCLUDE, so the mode doesn't
        // flip to INCLUDE.
        val mode = effectiveSplitTunnelMode
        return when (mode) {
            SplitTunnelMode.INCLUDE -> copy(
                includedApps = toggled(includedApps, packageName),
                splitTunnelMode = mode,
            )

            SplitTunnelMode.EXCLUDE -> copy(
                excludedApps = toggled(excludedApps, packageName),
                splitTunnelMode = mode,
            )
        }
    }

    /** Settings keys, each with its wire word. */
    public enum class PendingChange(public val word: String) {
        DNS("dns"),
        ROUTE_ALL_APPS("route_all_apps"),
        ALLOW_LOCAL_NETWORK("allow_local_network"),
        EXCLUDED_APPS("excluded_apps"),
        INCLUDED_APPS("included_apps"),
        SPLIT_TUNNEL_MODE("split_tunnel_mode"),
        HOP_SETTING("hop_setting"),
    }

    /**
     * Defaults aren't encoded, so all-default settings encode to "{}".
     */
    public fun encode(): String = json.encodeToString(TunnelSettings.serializer(), this)

    public companion object {
        // Unknown keys are skipped, so documents with extra fields still decode, and missing keys
        // take their defaults.
        private val json = Json { ignoreUnknownKeys = true }

        /** Inline-server splitter: `,`, `;` and whitespace; empty pieces are dropped. */
        public fun parseServers(text: String): List<String> =
            text.split(Regex("[,;\\s]+"))
                .filter { it.isNotEmpty() }

        /** Decodes a JSON document; null when it doesn't decode. */
        public fun of(document: String): TunnelSettings? =
            try {
                json.decodeFromString(TunnelSettings.serializer(), document)
            } catch (_: IllegalArgumentException) {
                // Malformed JSON and values of the wrong type both end here, because
                // kotlinx.serialization's SerializationException is an IllegalArgumentException.
                null
            }
    }
}
