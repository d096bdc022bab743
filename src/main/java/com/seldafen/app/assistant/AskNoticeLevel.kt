package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Notice severity, serialized as lowercase tokens. */
@Serializable
enum class AskNoticeLevel {
  /**
   * No fallback here: an unlisted level token fails to decode.
   */
  @SerialName("info") INFO,
  @SerialName("degraded") DEGRADED,
  @SerialName("outage") OUTAGE,
}
