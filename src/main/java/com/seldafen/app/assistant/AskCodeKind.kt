/*
 * Two kinds of code, serialized as the lowercase strings handoff and support.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskCodeKind {
    @SerialName("handoff") HANDOFF,
    @SerialName("support") SUPPORT,
}
