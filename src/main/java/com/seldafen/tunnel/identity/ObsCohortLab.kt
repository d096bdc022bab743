package com.seldafen.tunnel.identity

/**
 * The observer's measurement cohort switch. It is currently always off,
 * whatever the given property lookup returns.
 */
object ObsCohortLab {
    /**
     * The lookup is accepted but never called; the result is constant.
     */
    fun on(property: (String) -> String? = { null }): Boolean = false
}
