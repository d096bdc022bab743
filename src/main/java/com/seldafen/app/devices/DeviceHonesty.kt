package com.seldafen.app.devices

/**
 * The honesty copy of the security + status rows: exactly one at a time.
 */
enum class DeviceHonesty {
    LOCALLY_CONNECTED,

    REPORTED,

    UNKNOWN,
}
