/*
 * Sealed set of shell commands, so a when over Action is checked for exhaustiveness without else.
 */
package com.seldafen.app.shell

sealed interface Action {
    data class Connect(val location: SelectedLocation) : Action

    data class SelectLocation(val location: SelectedLocation) : Action

    data object ClearLocation : Action

    data object Disconnect : Action

    data object HardRestart : Action

    data object RepairNow : Action
}
