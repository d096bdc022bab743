package com.seldafen.app.paywall

/**
 * The header copy shown at the top of the paywall: an optional [title] and [body], the [facts] list,
 * an optional [lapsedLine], and the [valueLine].
 */
data class PaywallHeader(
  val title: String?,
  val body: String?,
  val facts: List<String>,
  val lapsedLine: String?,
  val valueLine: String,
)
