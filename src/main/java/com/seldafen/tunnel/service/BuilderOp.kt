/*
 * Each tunnel builder setting is one value of a sealed interface, so a when over BuilderOp can be
 * exhaustive and the compiler reports any newly added case that is left unhandled.
 */
package com.seldafen.tunnel.service

/**
 * Sealed hierarchy of tunnel builder operations.
 */
sealed interface BuilderOp {
    data class Address(val address: String, val prefixLength: Int) : BuilderOp
    data class Route(val address: String, val prefixLength: Int) : BuilderOp
    data class Dns(val server: String) : BuilderOp
    data class Mtu(val mtu: Int) : BuilderOp
    data class AllowApp(val packageName: String) : BuilderOp
    data class DisallowApp(val packageName: String) : BuilderOp
    data class ExcludeRoute(val address: String, val prefixLength: Int) : BuilderOp
    data class SearchDomain(val domain: String) : BuilderOp
    data class Metered(val metered: Boolean) : BuilderOp
    data class Blocking(val blocking: Boolean) : BuilderOp
    data class Session(val name: String) : BuilderOp
    /**
     * This case carries no data, so one shared data object serves every use, with generated equals
     * and toString.
     */
    data object UnderlyingNetworks : BuilderOp
}
