/*
 * Names the five causes that a ConnectAsk can carry for a connect.
 */
package com.seldafen.tunnel.session

internal enum class Cause {
    USER,
    FALLBACK,
    BACKSTOP,
    ROTATION,
    HEADLESS,
}
