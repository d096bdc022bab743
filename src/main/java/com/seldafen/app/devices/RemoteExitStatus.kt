package com.seldafen.app.devices

/** Status of a remote exit request. */
sealed interface RemoteExitStatus {
    data object Pending : RemoteExitStatus

    /**
     * Refused; [rawCode] keeps the refusal code as a raw string.
     */
    data class Refused(val rawCode: String) : RemoteExitStatus

    /** There is no exit command for this device. */
    data object NoCommand : RemoteExitStatus

    data object Applied : RemoteExitStatus
}
