package com.seldafen.app.paywall

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier

/**
 * What the paywall carries over from the screen that opened it: the [ReasonCode] that opened the screen,
 * the optional [lastIssueFailure], the floor [minTier], and [lockedRow] (whether the open came from a gated row).
 */
data class PaywallCarry(
  val code: ReasonCode,
  val lastIssueFailure: ReasonCode?,
  val minTier: Tier?,
  val lockedRow: Boolean,
)
