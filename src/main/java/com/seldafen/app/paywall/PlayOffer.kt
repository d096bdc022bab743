package com.seldafen.app.paywall

/** A minimal, assemble-ready view of one purchasable Play Billing offer (one base plan / offer). */
data class PlayOffer(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val phases: List<PlayPhase>,
)
