package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/** State of the plan section of the account screen. */
data class PlanSection(
    val tierLabel: String,
    val trust: TrustState,
    val blockedSentence: String?,
    val offersUpgrade: Boolean,
    val restoring: Boolean,
    val ownedElsewhere: Boolean,
    val refusedHeadline: String?,
    val lastFailure: ReasonCopy.Entry?,
    val lastSuccessEpochSeconds: Long?,
)
