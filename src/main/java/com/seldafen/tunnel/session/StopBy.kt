/*
 * Sealed cases let a `when` over a stop reason be exhaustive; only Pause carries a value, a
 * nullable `until`.
 */
package com.seldafen.tunnel.session

/**
 * Who stopped the tunnel.
 */
sealed interface StopBy {
    data object User : StopBy

    data class Pause(val until: Long?) : StopBy

    data object Os : StopBy

    data object Mesh : StopBy

    data object Signout : StopBy
}
