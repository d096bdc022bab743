package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

/**
 * `confirm_send` params: only the `token`.
 */
@Serializable
data class AskConfirmParams(
    val token: String,
)
