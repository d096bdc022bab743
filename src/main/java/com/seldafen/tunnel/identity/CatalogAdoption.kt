package com.seldafen.tunnel.identity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-local counter of catalog adoptions, starting at zero.
 */
object CatalogAdoption {
    /**
     * Nothing is persisted, so the count restarts at zero in each new process.
     */
    private val _count = MutableStateFlow(0L)

    /** Adoptions counted in this process. */
    val count: StateFlow<Long>
        get() = _count

    fun adopted() { _count.update { it + 1 } }
}
