/*
 * Holds one outcome as a required kind string plus optional details and flags.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.json.JsonObject

/**
 * Nullable fields stand for absent details; being a data class, it compares and copies by value.
 */
data class AskOutcome(
    val kind: String,
    val code: String?,
    val retry: Boolean,
    val newConversation: Boolean,
    val reasonKey: String?,
    val confirm: AskConfirmReport?,
    val block: JsonObject?,
    val refreshEntitlement: Boolean,
)
