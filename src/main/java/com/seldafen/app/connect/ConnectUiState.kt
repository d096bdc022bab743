package com.seldafen.app.connect

import com.seldafen.core.state.RepairPresentation
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier

/**
 * The ready-state UI, in wire-state vocabulary. [displayedConnection] is the
 * DISPLAYED state.
 */
data class ConnectUiState(
    // --- spine ---
    val displayedConnection: ConnectionState,
    val stateWord: String,
    val willDisconnectOnTap: Boolean,
    val canTap: Boolean,
    val locationsLoading: Boolean,
    /**
     * Subtitle for the location row: the effect of a connect now, or the
     * selection while idle, or null while locations arrive.
     */
    val locationSubtitle: String?,
    val readout: ReadoutGrid,

    // --- tile / disable cause ---
    /** The repair-derived tile visual. */
    val tileKind: RepairPresentation.TileKind,
    /** Accessible name of the switch when help-enabled; null = not actionable. */
    val switchAccessibleName: String? = null,
    /** Notice shown while the switch refuses taps; null otherwise. */
    val switchRefusedNotice: String? = null,
    /** Number of reconnects queued behind a disconnect. */
    val pendingReconnectCount: Int = 0,

    // --- entitlement / account / policy ---
    /** Whether the switch offers an upgrade tap. */
    val offersUpgrade: Boolean = false,
    val entitlementKnown: Boolean = false,
    val entitled: Boolean = false,
    val renewing: Boolean = false,
    /** Allowance header line, or null. */
    val allowanceLine: String? = null,

    // --- selection read model (informational) ---
    val selectedLocationId: String? = null,
    val tier: Tier = Tier.FREE,

    /** The reason code scoped to a location, or null. */
    val locationScopedCode: ReasonCode? = null,

    // --- proof / notices ---
    /** Proof title, or null. */
    val proofTitle: String? = null,
    /** Latest proof subtitle, or null. */
    val proofSubtitle: String? = null,
    /** Transient moved-server notice, or null. */
    val movedNotice: MovedNotice? = null,
    /** Whether the "use this location" switch button is offered. */
    val offerSwitch: Boolean = false,
    /** Multi-hop preference. */
    val hopSetting: HopSetting = HopSetting.AUTOMATIC,
    /** Backup-route row visibility. */
    val backupRoute: BackupRouteUi = BackupRouteUi.NONE,
    /** Borrowed-server inline line, or null. */
    val borrowedLine: String? = null,
)
