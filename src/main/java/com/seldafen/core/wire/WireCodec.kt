package com.seldafen.core.wire

import java.util.Base64

/** Lower-case hex (`2X` digits per byte). */
public fun ByteArray.toHexLower(): String {
    val out = CharArray(size * 2)
    var i = 0
    for (b in this) {
        // The mask undoes sign extension. Without it, byte 0xAB reads as -85 and indexes outside
        // HEX_DIGITS.
        val v = b.toInt() and 0xff
        out[i++] = HEX_DIGITS[v ushr 4]
        out[i++] = HEX_DIGITS[v and 0x0f]
    }
    return String(out)
}

/** Parse lower/upper-case hex into bytes, or null on malformed input. */
public fun String.hexToBytesOrNull(): ByteArray? {
    // Odd lengths are rejected up front. An empty string yields an empty array.
    if (length % 2 != 0) return null
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        val hi = Character.digit(this[2 * i], 16)
        val lo = Character.digit(this[2 * i + 1], 16)
        if (hi < 0 || lo < 0) return null
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}

/** Standard (padded) Base64 encoding of these bytes. */
public fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

/** Decode standard (padded) Base64 into bytes, or null on malformed input. */
public fun String.base64ToBytesOrNull(): ByteArray? =
    try {
        // The basic decoder rejects '-' and '_', so output of toBase64Url does not decode here.
        Base64.getDecoder().decode(this)
    } catch (_: IllegalArgumentException) {
        null
    }

/** URL-safe Base64 encoding of these bytes, without padding. */
public fun ByteArray.toBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

private val HEX_DIGITS = "0123456789abcdef".toCharArray()
