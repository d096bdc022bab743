package com.seldafen.app.connect

import com.seldafen.core.wire.ReasonCode

/**
 * Routes a money-related reason code to an upsell; returns whether an offer was opened.
 */
fun interface MoneyCodeRouter {
    fun route(code: ReasonCode): Boolean
}
