/*
 * Store kinds, serialized as the lowercase tags "apple" and "google".
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskStoreKind {
    @SerialName("apple") APPLE,

    @SerialName("google") GOOGLE,
}
