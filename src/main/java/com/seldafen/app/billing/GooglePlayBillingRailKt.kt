@file:JvmName("GooglePlayBillingRailKt")

package com.seldafen.app.billing

import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.TrustState
import com.seldafen.app.registry.SettleShown

/**
 * The settle projection of a FRESH entitlement's snapshot, or null when the
 * entitlement is not fresh or has no snapshot.
 */
fun Entitlement.shownForSettle(): SettleShown? {
    // Any trust state other than FRESH yields null, so settle never gets a snapshot not known
    // fresh.
    if (trust != TrustState.FRESH) return null
    val snap = snapshot ?: return null
    return SettleShown(entitled = snap.entitled, tier = snap.tier)
}
