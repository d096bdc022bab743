package com.seldafen.app

import android.content.Context
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.connect.MoneyCodeRouter
import com.seldafen.app.paywall.MoneyCodeRouting
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.LiveEndpoint
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

class AppGraph(
    private val appContext: Context,
    private val entitlementStore: EntitlementStore,
) : ConnectGraph {

    private companion object;

    // The location currently chosen in the picker.
    private val pick: MutableStateFlow<Pick> = MutableStateFlow(Pick(null))

    /** Combined selected-location + picker state. */
    data class LocationState(
        val selected: SelectedLocation?,
        val chosen: SelectedLocation?,
        val loading: Boolean,
    )

    private data class Pick(
        val location: SelectedLocation?,
    )

    /** Live tunnel inputs: the current status + latest health snapshot and
     *  when it arrived, the last failure, the pending-reconnect list, the
     *  tunnel's live endpoint and the hop setting. */
    private data class TunnelInputs(
        val health: HealthSnapshot,
        val healthAt: Long?,
        val status: TunnelHostStatus,
        val lastFailure: ReasonCode?,
        val pendingReconnect: List<TunnelSettings.PendingChange> = emptyList(),
        val liveEndpoint: LiveEndpoint? = null,
        val hopSetting: HopSetting = HopSetting.AUTOMATIC,
    )

    // Routes a money code to an upsell offer, re-checked against the live
    // entitlement and the selected location; returns whether the offer opened.
    fun realMoneyCodeRouter(): MoneyCodeRouter = MoneyCodeRouter { code ->
        val ent = entitlementStore.entitlement.value
        // The city is read once, so the reason and the offer both use the same selection.
        val city = selectedLocationValue()?.displayName
        val reason = Upsell.reasonForCode(ent, code, city, TunnelRuntime.lastIssueFailure.value)
        val opens = MoneyCodeRouting.routerOpens(ent, reason)
        // The offer is opened only when routing allows it, and the same flag is returned to the
        // caller.
        if (opens) offerForCode(code, city)
        opens
    }

    // The selected location's minTier from the cached catalog. Null when no
    // location is selected, it isn't listed, or the lookup fails.
    private suspend fun selectedLocationMinTier(): Tier? {
        // With nothing selected, the catalog is never read.
        val id = selectedLocationValue()?.id ?: return null
        // Any exception while loading or searching the catalog yields null instead of propagating.
        return runCatching {
            TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == id }?.minTier
        }.getOrNull()
    }

    // Resolve a catalog location_id to its city name. Falls back to the raw id
    // when the catalog is absent or fails to load, lists no match, or the
    // matching city is empty.
    private suspend fun cityName(locationId: String): String = runCatching {
        TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == locationId }?.city
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: locationId

    // A once-per-second tick.
    private fun secondTicker(): Flow<Long> = flow {
        // The loop never ends by itself; it stops only when the collector cancels, at delay or
        // emit.
        while (true) {
            // The first tick is emitted as soon as collection starts, not after a second.
            emit(System.currentTimeMillis())
            // emit suspends until the collector has handled each value, so ticks come one second
            // plus collector time apart and drift from exact wall-clock seconds.
            delay(1_000)
        }
    }
}
