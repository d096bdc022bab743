package com.seldafen.tunnel.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of an issue response. Every field is optional and falls back to
 * its default when absent.
 */
@Serializable
data class IssueResponseWire(
    val sigs: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    @SerialName("ticket_ttl") val ticketTtl: Long = 0,
    @SerialName("ticket_budget_bytes") val ticketBudgetBytes: Long = 0,
    @SerialName("mesh_credential") val meshCredential: String? = null,
    @SerialName("report_sigs") val reportSigs: List<String>? = null,
    @SerialName("report_key") val reportKey: String? = null,
    @SerialName("obs_key") val obsKey: String? = null,
    @SerialName("obs_sig") val obsSig: String? = null,
    @SerialName("remaining_today") val remainingToday: Int? = null,
)
