/*
 * Decoded backup route reply; BackupRouteWire.answer fills every field from JSON.
 */
package com.seldafen.core.state

data class BackupRouteAnswer(
    val spent: Boolean,
    val blocked: Boolean,
    val low: Boolean,
    val rule: BackupRouteRule,
    val monthKey: Long,
)
