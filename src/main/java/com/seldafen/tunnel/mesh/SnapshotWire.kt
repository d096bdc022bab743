/*
 * Holds the wire shape of a mesh snapshot for kotlinx.serialization, mapping the snake_case keys
 * grants_out, grants_in, invites_out, active_exit and relay_refusal onto camelCase properties.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to an empty list, null,
 * "location" or CapsWire().
 */
@Serializable
internal data class SnapshotWire(
    val members: List<MemberWire> = emptyList(),
    val pending: List<PendingWire> = emptyList(),
    @SerialName("grants_out") val grantsOut: List<GrantWire> = emptyList(),
    @SerialName("grants_in") val grantsIn: List<GrantWire> = emptyList(),
    @SerialName("invites_out") val invitesOut: List<InviteWire> = emptyList(),
    val order: List<String> = emptyList(),
    @SerialName("active_exit") val activeExit: String? = null,
    val mode: String = "location",
    val caps: CapsWire = CapsWire(),
    @SerialName("relay_refusal") val relayRefusal: RelayRefusalWire? = null,
)
