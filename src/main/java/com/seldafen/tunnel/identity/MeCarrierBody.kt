/*
 * Serializable wrapper; a missing carrier key decodes to a null carrier.
 */
package com.seldafen.tunnel.identity

import kotlinx.serialization.Serializable

@Serializable
internal data class MeCarrierBody(
    val carrier: MeCarrierWire? = null,
)
