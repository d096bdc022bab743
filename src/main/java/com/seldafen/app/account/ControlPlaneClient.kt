package com.seldafen.app.account

/**
 * The control plane's device-authenticated API. [call] sends one request and reports its
 * [ControlPlaneOutcome].
 */
interface ControlPlaneClient {
    /**
     * Defaults send no body, attach device authentication and leave force off.
     */
    suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        withDevice: Boolean = true,
        force: Boolean = false,
    ): ControlPlaneOutcome
}
