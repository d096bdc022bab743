package com.seldafen.app.registry

/**
 * The platform [kind] of a label token and whether it names a [router].
 */
data class PlatformKind(val kind: String, val router: Boolean)
