package com.seldafen.app.devices

/** Whether removing a device is advised. */
enum class RemovalAdvice {
    /**
     * Removing the device is advised.
     */
    YES,

    /**
     * Removing the device is advised against.
     */
    NO,

    /** No advice either way. */
    UNKNOWN,
}
