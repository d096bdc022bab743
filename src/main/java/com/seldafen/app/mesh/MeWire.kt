package com.seldafen.app.mesh

import kotlinx.serialization.Serializable

/** Result of `GET /api/mesh/me`: the per-host mesh policy. */
@Serializable
data class MeWire(
    /** Null when the body carries no mesh sub-object. */
    val mesh: MeWireMesh? = null,
)
