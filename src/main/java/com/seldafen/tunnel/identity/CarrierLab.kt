package com.seldafen.tunnel.identity

/**
 * Hook for lab overrides of carrier values. In this build every value is
 * returned unchanged and [property] is not consulted.
 */
object CarrierLab {
    /**
     * The used byte count; returns [real].
     */
    fun usedBytes(real: Long, property: (String) -> String? = { null }): Long =
        real

    /**
     * The carrier state; returns [real].
     */
    fun state(real: String?, property: (String) -> String? = { null }): String? =
        real

    /**
     * The reset timestamp; returns [real].
     */
    fun resetsAt(real: Long, property: (String) -> String? = { null }): Long =
        real
}
