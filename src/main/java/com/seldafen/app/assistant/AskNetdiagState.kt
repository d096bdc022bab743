package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire enum for the network diagnostic state, serialized as lowercase
 * tokens.
 */
@Serializable
enum class AskNetdiagState {
  /**
   * These tokens are the wire values. Renaming a constant is wire-safe, and there is no fallback:
   * the generated serializer rejects tokens not listed.
   */
  @SerialName("working") WORKING,
  @SerialName("idle") IDLE,
  @SerialName("degraded") DEGRADED,
  @SerialName("blocked_at_handshake") BLOCKED_AT_HANDSHAKE,
  @SerialName("blocked_after_handshake") BLOCKED_AFTER_HANDSHAKE,
  @SerialName("mtu_blackhole") MTU_BLACKHOLE,
  @SerialName("exit_unreachable") EXIT_UNREACHABLE,
  @SerialName("underlay_down") UNDERLAY_DOWN,
  @SerialName("unknown") UNKNOWN;

  /** The wire token of this state, e.g. "mtu_blackhole". */
  fun wire(): String = serializer().descriptor.getElementName(ordinal)
}
