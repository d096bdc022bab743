/*
 * Tracks one device row's removal from idle through removing to done or refused.
 */
package com.seldafen.app.devices

/** Per-row remove state. */
sealed interface DeviceRemoveState {
    data object Idle : DeviceRemoveState
    data object Removing : DeviceRemoveState
    /**
     * The removed device's platform and nickname may each be null.
     */
    data class Done(val platform: String?, val nickname: String?) : DeviceRemoveState
    data class Refused(val message: String, val needsAccountNumber: Boolean = false) : DeviceRemoveState
}
