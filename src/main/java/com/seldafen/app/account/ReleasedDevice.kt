package com.seldafen.app.account

/**
 * What a release revoked: the device's platform and nickname, either of
 * which may be absent.
 */
data class ReleasedDevice(val platform: String?, val nickname: String?)
