/*
 * Turns each connection state into a ring drawing spec: how many degrees of arc to fill, an
 * optional dash pattern or nick, an animation, and separate colour roles for the ring and the
 * glyph. Callers pass a state to of() and read the returned Value, and Dash and Motion only appear
 * inside that Value.
 */
package com.seldafen.core.state

import com.seldafen.core.wire.ConnectionState

object StateSignal {
    const val REFERENCE_DIAMETER = 156.0

    enum class Role {
        OFF,
        NEUTRAL,
        DIM,
        FAINT,
        PROTECTED,
        CAUTION,
        SEVERE,
    }

    /**
     * Lengths of each on and off segment: Degraded uses 10 on and 6 off, while Blocked uses a
     * sparser 4 on and 12 off.
     */
    data class Dash(val on: Double, val off: Double)

    sealed class Motion {
        data object None : Motion()
        data class Seek(val headDegrees: Double, val ratePerSecond: Double) : Motion()
        data class ReverseSeek(val ratePerSecond: Double) : Motion()
        data class OrbitGap(val gapDegrees: Double, val ratePerSecond: Double) : Motion()
    }

    data class Value(
        val arcDegrees: Double,
        val dash: Dash?,
        val nickDegrees: Double?,
        val motion: Motion,
        val role: Role,
        val glyphRole: Role,
    )

    /**
     * The connecting steps fill 90, 180 and 270 degrees, each seeking at 300 per second, and
     * Reasserting's 310 degree arc plus its 50 degree gap makes 360. Failed and Revoked share one
     * branch, so they draw the same.
     */
    fun of(state: ConnectionState): Value = when (state) {
        is ConnectionState.Idle ->
            Value(0.0, null, null, Motion.None, Role.OFF, Role.NEUTRAL)
        is ConnectionState.Preparing ->
            Value(90.0, null, null, Motion.Seek(90.0, 300.0), Role.DIM, Role.NEUTRAL)
        is ConnectionState.Authorizing ->
            Value(180.0, null, null, Motion.Seek(180.0, 300.0), Role.DIM, Role.NEUTRAL)
        is ConnectionState.Handshaking ->
            Value(270.0, null, null, Motion.Seek(270.0, 300.0), Role.DIM, Role.NEUTRAL)
        is ConnectionState.Connected ->
            Value(360.0, null, null, Motion.None, Role.PROTECTED, Role.PROTECTED)
        is ConnectionState.Reasserting ->
            Value(310.0, null, null, Motion.OrbitGap(50.0, 180.0), Role.CAUTION, Role.CAUTION)
        is ConnectionState.Degraded ->
            Value(360.0, Dash(10.0, 6.0), null, Motion.None, Role.CAUTION, Role.CAUTION)
        is ConnectionState.Blocked ->
            Value(360.0, Dash(4.0, 12.0), null, Motion.None, Role.SEVERE, Role.SEVERE)
        is ConnectionState.Failed, is ConnectionState.Revoked ->
            Value(0.0, null, 12.0, Motion.None, Role.SEVERE, Role.SEVERE)
        is ConnectionState.Stopping ->
            Value(0.0, null, null, Motion.ReverseSeek(300.0), Role.FAINT, Role.NEUTRAL)
    }
}
