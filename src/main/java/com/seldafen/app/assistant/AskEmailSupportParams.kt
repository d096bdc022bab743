package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Params of the ask_email_support action. [summary] is the raw JSON that
 * [AskEmailSummary] validates before anything from it is put into the email
 * body. Every member has a default.
 */
@Serializable
data class AskEmailSupportParams(
    @SerialName("handoff_code") val handoffCode: String? = null,
    val summary: JsonElement? = null,
)
