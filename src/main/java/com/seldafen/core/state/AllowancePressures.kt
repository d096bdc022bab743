package com.seldafen.core.state

/** The max over the enum order gives the scarcer band; null when both are null. */
object AllowancePressures {
    /**
     * A null input is dropped, so a single non-null state is returned as is.
     */
    fun worseOf(a: AllowancePressure?, b: AllowancePressure?): AllowancePressure? =
        listOfNotNull(a, b).maxOrNull()
}
