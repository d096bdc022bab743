package com.seldafen.tunnel.identity

import com.seldafen.core.wire.hexToBytesOrNull
import com.seldafen.core.wire.toHexLower

/** Lower-case hex of these bytes, two digits per byte. */
internal fun ByteArray.toHex(): String = toHexLower()

/** The bytes [hex] spells; malformed hex throws [IllegalArgumentException]. */
internal fun hexToBytes(hex: String): ByteArray =
    requireNotNull(hex.hexToBytesOrNull()) { "malformed hex" }
