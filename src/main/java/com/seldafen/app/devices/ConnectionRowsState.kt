package com.seldafen.app.devices

/** Rows shown for the current connection, or a placeholder state. */
sealed interface ConnectionRowsState {
    data class Rows(val tunnelV4: DetailRowValue, val tunnelV6: DetailRowValue,
                    val sessionKey: DetailRowValue) : ConnectionRowsState
    /**
     * NotConnected and Updating carry no values; only Rows holds the three fields.
     */
    data object NotConnected : ConnectionRowsState
    data object Updating : ConnectionRowsState
}
