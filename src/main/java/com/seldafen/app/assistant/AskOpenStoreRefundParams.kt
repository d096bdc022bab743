/*
 * Holds the store kind as its single serializable field.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskOpenStoreRefundParams(val store: AskStoreKind)
