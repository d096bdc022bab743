package com.seldafen.app.registry

/**
 * The held entitlement belief: whether the user is entitled and until when
 * it is paid.
 */
data class MeBelief(val entitled: Boolean, val paidUntil: Long)
