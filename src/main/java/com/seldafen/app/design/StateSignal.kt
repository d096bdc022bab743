/*
 * Turns each connection Kind into ring drawing instructions: degrees of arc to fill, an optional
 * dash pattern or nick, a motion, and colour roles for the arc and its glyph, with one branch per
 * Kind.
 */
package com.seldafen.app.design

/** Pure mapping from a connection [Kind] to an arc/motion/role value. */
object StateSignal {

  enum class Role { Off, Neutral, Dim, Faint, Protected, Caution, Severe }

  /**
   * On and off lengths of the dash pattern; a null dash in Value means a solid arc.
   */
  data class Dash(val on: Float, val off: Float)

  sealed interface Motion {
    data object None : Motion
    data class Seek(val headDegrees: Float, val ratePerSecond: Float) : Motion
    data class ReverseSeek(val ratePerSecond: Float) : Motion
    data class OrbitGap(val gapDegrees: Float, val ratePerSecond: Float) : Motion
  }

  data class Value(
    val arcDegrees: Float,
    val dash: Dash?,
    val nickDegrees: Float?,
    val motion: Motion,
    val role: Role,
    val glyphRole: Role,
  )

  fun of(kind: Kind): Value = when (kind) {
    Kind.Idle -> Value(0f, null, null, Motion.None, Role.Off, Role.Neutral)
    /**
     * The three Seek stages step the arc by 90 degrees (90, 180, 270), each with headDegrees equal
     * to its arc and a rate of 300 per second.
     */
    Kind.Preparing -> Value(90f, null, null, Motion.Seek(90f, 300f), Role.Dim, Role.Neutral)
    Kind.Authorizing -> Value(180f, null, null, Motion.Seek(180f, 300f), Role.Dim, Role.Neutral)
    Kind.Handshaking -> Value(270f, null, null, Motion.Seek(270f, 300f), Role.Dim, Role.Neutral)
    Kind.Connected -> Value(360f, null, null, Motion.None, Role.Protected, Role.Protected)
    /**
     * Arc 310 plus gap 50 makes 360, so the orbiting gap is exactly the unfilled part.
     */
    Kind.Reasserting -> Value(310f, null, null, Motion.OrbitGap(50f, 180f), Role.Caution, Role.Caution)
    Kind.Degraded -> Value(360f, Dash(10f, 6f), null, Motion.None, Role.Caution, Role.Caution)
    Kind.Blocked -> Value(360f, Dash(4f, 12f), null, Motion.None, Role.Severe, Role.Severe)
    /**
     * Revoked and Failed map identically: an empty arc with a 12-degree nick in severe roles.
     */
    Kind.Revoked -> Value(0f, null, 12f, Motion.None, Role.Severe, Role.Severe)
    Kind.Failed -> Value(0f, null, 12f, Motion.None, Role.Severe, Role.Severe)
    /**
     * Stopping draws no arc, and ReverseSeek carries only a rate.
     */
    Kind.Stopping -> Value(0f, null, null, Motion.ReverseSeek(300f), Role.Faint, Role.Neutral)
  }
}
