package com.seldafen.app.shell

import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.tunnel.service.LiveEndpoint

/**
 * Everything the UI needs for one frame, in one immutable value. This is what the presentation
 * layer reads and what it never writes. A single type is the contract: the only way for the UI to
 * change anything is the typed [Action]s it hands to an [ActionDispatcher].
 */
data class AppSnapshot(
    val connection: ConnectionState,
    val health: HealthSnapshot,
    val status: TunnelHostStatus,
    /** Where a connect would aim. */
    val selectedLocation: SelectedLocation?,
    /** True while the location list is loading. */
    val locationsLoading: Boolean = false,
    val recentCodes: List<String>,
    /** Whether on-device data-use consent is recorded. */
    val dataUseAccepted: Boolean = true,
    /** The account's tier, null while unknown. */
    val tier: com.seldafen.core.wire.Tier? = null,
    /** Settings edited while the tunnel ran, applied on the next connect. */
    val pendingReconnect: List<com.seldafen.core.wire.TunnelSettings.PendingChange> = emptyList(),
    /** Whether upgrade offers are surfaced. */
    val offersUpgrade: Boolean = false,
    /**
     * True once [tier] has resolved at least once. Lets the presentation layer tell "Free, and we
     * know it" from "tier hasn't loaded yet" — both leave [entitled] false, but only the latter is
     * transient.
     */
    val entitlementKnown: Boolean = false,
    /** Whether the account holds an active entitlement. */
    val entitled: Boolean = false,
    val renewing: Boolean = false,
    /** The endpoint the tunnel runs on right now; null while stopped. */
    val liveEndpoint: LiveEndpoint? = null,
    /** What the user intends ([SelectedLocation]). */
    val chosenLocation: SelectedLocation? = null,
    /** What the running config actually installed ([SelectedLocation]); null while stopped. */
    val installedLocation: SelectedLocation? = null,
    /** Multi-hop routing choice. */
    val hopSetting: com.seldafen.core.wire.HopSetting = com.seldafen.core.wire.HopSetting.AUTOMATIC,
) {
    /**
     * EMPTY names only the fields without defaults, so every other field starts from its declared
     * default. At cold open that means dataUseAccepted reads true, tier and liveEndpoint are null,
     * and entitlementKnown and entitled are both false. The presentation layer should treat that
     * as "tier not loaded yet", not as a known Free account, until a real snapshot sets
     * entitlementKnown.
     */
    companion object {
        /** The cold-open values before the first real snapshot lands: an idle app. */
        val EMPTY: AppSnapshot =
            AppSnapshot(
                connection = ConnectionState.Idle,
                health = HealthSnapshot(ConnectionState.Idle),
                status = TunnelHostStatus.DISCONNECTED,
                selectedLocation = null,
                recentCodes = emptyList(),
            )
    }
}
