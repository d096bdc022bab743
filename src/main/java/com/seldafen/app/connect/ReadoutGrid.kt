/*
 * Groups an exit label, an apparent IP result and a protocol label into one immutable value.
 */
package com.seldafen.app.connect

data class ReadoutGrid(
    val exitLabel: String,
    val apparentIp: ApparentIpResult,
    // User-facing protocol label.
    val protocolLabel: String,
)
