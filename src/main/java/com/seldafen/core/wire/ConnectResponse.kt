package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** POST /connect response. */
@Serializable
data class ConnectResponse(
    val session: String,
    @SerialName("session_secret") val sessionSecret: String,
    @SerialName("expires_at") val expiresAt: Long,
    val overlay: Overlay,
    val dns: List<String> = emptyList(),
    @SerialName("budget_bytes") val budgetBytes: Long? = null,
    val push: Push,
    val hops: List<Hop>,
    val bind: String,
    val install: String,
    @SerialName("carrier_alt") val carrierAlt: String? = null,
    @SerialName("carrier_refused") val carrierRefused: String? = null,
    val replan: Boolean = false,
) {
    /**
     * exit = the first hop with role "exit", else the last hop;
     * transit = the first hop whose role is not "exit".
     */
    val exitHop: Hop? get() = hops.firstOrNull { it.role == "exit" } ?: hops.lastOrNull()
    /**
     * With no "exit" hop, exitHop falls back to the last hop, so a lone non-exit hop serves as
     * both transit and exit. If every hop is "exit" this is null, and with no hops both are null.
     */
    val transitHop: Hop? get() = hops.firstOrNull { it.role != "exit" }

    /**
     * Secret-free summary: the one-time [sessionSecret] and the overlay/exit
     * key material are left out so they never reach an exception message or
     * a log line.
     */
    override fun toString(): String =
        "ConnectResponse(bind=$bind, install=$install, hops=${hops.size})"
}
