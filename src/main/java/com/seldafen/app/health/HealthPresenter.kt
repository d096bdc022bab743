package com.seldafen.app.health

import com.seldafen.app.R
import com.seldafen.app.connect.BackupRoutePresenter
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.L10n
import com.seldafen.app.registry.FaultTileRegistry
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.state.HealthEntry
import com.seldafen.core.state.RepairPresentation
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.LiveEndpoint

/**
 * Projection from an [AppSnapshot] (+ clock inputs) to a [HealthUiState].
 *
 * The fault tile comes from the shared registry + backup-route arbitration;
 * the plain-language explanation comes from the shared connect [ReasonCopy].
 */
object HealthPresenter {

    fun present(
        snapshot: AppSnapshot,
        connectedSinceEpochSeconds: Long?,
        nowEpochSeconds: Long,
    ): HealthUiState {
        // The verdict entry comes from the raw visible list, not from the arbitrated tile, so the
        // evidence block can describe a different entry than the one the tile shows.
        val verdictEntry = FaultTileRegistry.verdictEntry(snapshot.health.visible)
        val upNow = snapshot.connection.isUp
        // Only Idle and Stopping count as quiet. Every other state, failed ones included, does
        // not.
        val quietNow = snapshot.connection == ConnectionState.Idle ||
            snapshot.connection == ConnectionState.Stopping
        val baseTile = FaultTileRegistry.tile(
            visible = snapshot.health.visible,
            stateReason = snapshot.connection.reason,
            isUp = upNow,
            isIdle = quietNow,
        )
        // Backup route arbitrates over the registry tile.
        val tile = BackupRoutePresenter.tile(snapshot.health, baseTile)
        val fault = tile as? RepairPresentation.TileKind.Fault
        // Null when the final tile is not a Fault. The otherCodes filter then compares every entry
        // against null.
        val faultCode = fault?.entry?.code

        // recentlySeen keeps the order of recentCodes and silently drops ids that match no
        // ReasonCode. connectedForSeconds is clamped so a start time ahead of the clock gives 0,
        // not negative (since 1000, now 990 → 0).
        return HealthUiState(
            serviceOn = serviceOn(snapshot.status),
            tileKind = tile,
            evidence = evidence(verdictEntry),
            // Visible entries, minus those carrying the tile's own code.
            otherCodes = snapshot.health.visible.filter { it.code != faultCode },
            recentlySeen = snapshot.recentCodes.mapNotNull { id ->
                ReasonCode.entries.firstOrNull { it.id == id }
            },
            connectedForSeconds = connectedSinceEpochSeconds?.let {
                (nowEpochSeconds - it).coerceAtLeast(0L)
            },
            exitLabel = snapshot.selectedLocation?.displayName
                ?: L10n.str(R.string.connect_choose_a_location),
            selectedLocationId = snapshot.selectedLocation?.id,
            liveEndpoint = snapshot.liveEndpoint,
        )
    }

    /** Service light: the tunnel is going up, up, or reasserting. */
    fun serviceOn(status: TunnelHostStatus): Boolean = when (status) {
        // This when has no else branch, so adding a TunnelHostStatus value will not compile until
        // it is classified here.
        TunnelHostStatus.CONNECTING,
        TunnelHostStatus.CONNECTED,
        TunnelHostStatus.REASSERTING,
        -> true
        TunnelHostStatus.DISCONNECTING,
        TunnelHostStatus.DISCONNECTED,
        -> false
    }

    /** Netcheck evidence block; null unless the entry carries a layer. */
    private fun evidence(entry: HealthEntry?): NetdiagEvidence? {
        // A layer key is the only requirement. A missing confidence falls back to the local label,
        // and missing note_ids are passed on as an empty string.
        if (entry == null || !entry.args.containsKey("layer")) return null
        return NetdiagEvidence(
            layer = layerLabel(entry.args["layer"]),
            confidence = confidenceLabel(entry.args["confidence"]),
            notes = VerdictNotes.textFor(entry.args["note_ids"] ?: ""),
        )
    }

    /**
     * A null or unrecognised layer gets the same label as "unknown".
     */
    fun layerLabel(raw: String?): String = when (raw) {
        "local_network" -> L10n.str(R.string.health_layer_local_network)
        "isp" -> L10n.str(R.string.health_layer_isp)
        "exit" -> L10n.str(R.string.health_layer_exit)
        "entry" -> L10n.str(R.string.health_layer_entry)
        "relay" -> L10n.str(R.string.health_layer_relay)
        "unknown" -> L10n.str(R.string.health_layer_unknown)
        else -> L10n.str(R.string.health_layer_unknown)
    }

    /**
     * A null or unrecognised confidence gets the same label as "local".
     */
    fun confidenceLabel(raw: String?): String = when (raw) {
        "confirmed" -> L10n.str(R.string.health_confidence_confirmed)
        "corroborated" -> L10n.str(R.string.health_confidence_corroborated)
        "local" -> L10n.str(R.string.health_confidence_local)
        else -> L10n.str(R.string.health_confidence_local)
    }

    /** Exit line: the selected location's name, or the choose-a-location prompt. */
    fun exitLabel(location: SelectedLocation?): String =
        location?.displayName ?: L10n.str(R.string.connect_choose_a_location)

    /** Plain-language explanation for a health entry from the shared [ReasonCopy] registry. */
    fun faultCopy(entry: HealthEntry): ReasonCopy.Entry = ReasonCopy.of(entry.code)

    /** Headline string resource for the live endpoint path. */
    fun endpointTitleRes(live: LiveEndpoint): Int = when {
        // cdn is checked before viaRelay, so an endpoint flagged as both gets the CDN headline.
        live.cdn -> R.string.health_device_endpoint_cdn
        live.viaRelay -> R.string.health_device_endpoint_relay
        else -> R.string.health_device_endpoint
    }
}
