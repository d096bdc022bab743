package com.seldafen.app.demo

/** Device details supplied by the demo hooks. */
data class DemoDeviceDetails(
    val deviceId: String,
    val sessionKey: String,
)
