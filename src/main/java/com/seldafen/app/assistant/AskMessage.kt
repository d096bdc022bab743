package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One conversation turn.
 *
 * `handoffCode` is emitted as `handoff_code` on the wire.
 */
@Serializable
data class AskMessage(
  val text: String,
  @SerialName("handoff_code")
  val handoffCode: String? = null,
)
