/*
 * Models the connection lifecycle as a sealed set of states, four of which carry a ReasonCode.
 * Derived properties map each state to a Kind with a string id, group states into up, busy or
 * terminal, and extract the reason code where one exists.
 */
package com.seldafen.core.wire

sealed class ConnectionState {
    data object Idle : ConnectionState()
    data object Preparing : ConnectionState()
    data object Authorizing : ConnectionState()
    data object Handshaking : ConnectionState()
    data object Connected : ConnectionState()
    data object Reasserting : ConnectionState()
    data class Degraded(val code: ReasonCode) : ConnectionState()
    data class Blocked(val code: ReasonCode) : ConnectionState()
    data class Revoked(val code: ReasonCode) : ConnectionState()
    data class Failed(val code: ReasonCode) : ConnectionState()
    data object Stopping : ConnectionState()

    enum class Kind(val id: String) {
        IDLE("idle"),
        PREPARING("preparing"),
        AUTHORIZING("authorizing"),
        HANDSHAKING("handshaking"),
        CONNECTED("connected"),
        REASSERTING("reasserting"),
        DEGRADED("degraded"),
        BLOCKED("blocked"),
        REVOKED("revoked"),
        FAILED("failed"),
        STOPPING("stopping")
    }

    /**
     * The when covers every subtype with no else branch, so adding a state will not compile until
     * it gets a Kind here.
     */
    val kind: Kind
        get() = when (this) {
            Idle -> Kind.IDLE
            Preparing -> Kind.PREPARING
            Authorizing -> Kind.AUTHORIZING
            Handshaking -> Kind.HANDSHAKING
            Connected -> Kind.CONNECTED
            Reasserting -> Kind.REASSERTING
            is Degraded -> Kind.DEGRADED
            is Blocked -> Kind.BLOCKED
            is Revoked -> Kind.REVOKED
            is Failed -> Kind.FAILED
            Stopping -> Kind.STOPPING
        }

    /**
     * The id ignores any reason code, so Degraded with any code gives "degraded".
     */
    val id: String
        get() = kind.id

    /**
     * Degraded and Blocked still count as up, while Idle, Stopping, the busy states and the
     * terminal states do not.
     */
    val isUp: Boolean
        get() = this == Connected || this == Reasserting || this is Degraded || this is Blocked

    val isBusy: Boolean
        get() = this == Preparing || this == Authorizing || this == Handshaking

    /**
     * Idle and Stopping are neither up, busy nor terminal.
     */
    val isTerminal: Boolean
        get() = this is Revoked || this is Failed

    val reason: ReasonCode?
        get() = when (this) {
            is Degraded -> code
            is Blocked -> code
            is Revoked -> code
            is Failed -> code
            // The states without a code are listed instead of using else, so any new state must be
            // placed here.
            Preparing, Authorizing, Handshaking, Connected, Reasserting, Idle, Stopping -> null
        }

    // True while the tunnel is up or being brought up.
    val tapDisconnects: Boolean
        get() = isUp || isBusy
}
