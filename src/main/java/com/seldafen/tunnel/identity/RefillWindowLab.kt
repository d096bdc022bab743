package com.seldafen.tunnel.identity

/**
 * Test-lab override seam for the identity-refill window. This build reads no
 * overrides: [current] and [parseWindow] always report none, so callers fall
 * through to the client defaults.
 */
object RefillWindowLab {
    /**
     * The lookup is never called, so every key reads as having no override.
     */
    fun current(property: (String) -> String? = { null }): LongRange? = null

    fun parseWindow(raw: String?): LongRange? = null
}
