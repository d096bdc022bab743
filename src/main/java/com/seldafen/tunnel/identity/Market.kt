package com.seldafen.tunnel.identity

/**
 * Returns [cc] uppercased when this row uses a relay and the code is not empty, otherwise null
 * (also for a null row).
 */
fun MarketRow?.transitCC(cc: String): String? {
    // A relay row with "de" gives "DE"; an empty code gives null.
    val upper = cc.uppercase()
    return if (this?.useRelay == true && upper.isNotEmpty()) upper else null
}
