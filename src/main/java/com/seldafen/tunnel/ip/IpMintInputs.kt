/*
 * Groups live/premium flags with key and pool arrays; pools default empty.
 */
package com.seldafen.tunnel.ip

import kotlinx.serialization.json.JsonArray

class IpMintInputs(
    val addonLive: Boolean,
    val premium: Boolean,
    val ipKeys: JsonArray,
    val pools: JsonArray = JsonArray(emptyList()),
)
