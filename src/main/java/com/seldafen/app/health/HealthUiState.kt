package com.seldafen.app.health

import com.seldafen.core.state.HealthEntry
import com.seldafen.core.state.RepairPresentation
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.LiveEndpoint

/** UI state for the health screen, built by [HealthPresenter]. */
data class HealthUiState(
    val serviceOn: Boolean,
    val tileKind: RepairPresentation.TileKind,
    val evidence: NetdiagEvidence?,
    val otherCodes: List<HealthEntry>,
    val recentlySeen: List<ReasonCode>,
    val connectedForSeconds: Long?,
    val exitLabel: String,
    val selectedLocationId: String?,
    val liveEndpoint: LiveEndpoint?,
)
