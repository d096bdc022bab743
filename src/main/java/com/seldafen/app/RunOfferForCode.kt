package com.seldafen.app

import com.seldafen.app.paywall.MoneyCodeRouting
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.paywall.UpsellCenter
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.TunnelRuntime

/**
 * Reads the selected location's minimum tier when asked to, refreshes the entitlement and the
 * ownership, and raises the upsell for [code].
 */
internal suspend fun AppGraph.runOfferForCode(withSelectedFloor: Boolean, code: ReasonCode, locationName: String) {
    // The minimum tier is read only when asked for; otherwise the upsell receives null.
    val selectedMinTier = if (withSelectedFloor) selectedLocationMinTier() else null
    val beforeDoor = MoneyCodeRouting.refreshed(entitlementStore.entitlement.value) { meRefresh.join().await() }
    val manualOwnership = billingRepository.refreshOwnership()
    // The last issue failure is read only after both refreshes have completed, so the upsell sees
    // its latest value.
    UpsellCenter.raise(Upsell.forCode(
        beforeDoor,
        manualOwnership,
        code,
        locationName,
        TunnelRuntime.lastIssueFailure.value,
        selectedMinTier,
    ))
}
