package com.seldafen.app.registry

/**
 * What the settle loop shows: whether the user is [entitled] and the [tier] word.
 */
data class SettleShown(val entitled: Boolean, val tier: String)
