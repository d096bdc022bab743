package com.seldafen.app.mesh

/**
 * Derives a peer's mesh IPv6 address by embedding its 32-bit mesh IPv4 address
 * in the low 32 bits of the ULA prefix.
 */
object MeshAddress {
    private const val PREFIX = "fd32:8e7a:a6e0::"

    /** "100.64.12.34" -> "fd32:8e7a:a6e0::6440:c22". Null if not a valid dotted IPv4. */
    fun v6(addr4: String): String? {
        // A part that is not an integer makes v6 return null; the return leaves the whole
        // function.
        val parts = addr4.split('.').map { it.toIntOrNull() ?: return null }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return null
        // For 100.64 this is (100 shl 8) or 64 = 0x6440.
        val hi = (parts[0] shl 8) or parts[1]
        val lo = (parts[2] shl 8) or parts[3]
        // Hex is not zero-padded, so 0x0c22 prints as c22, which is still valid IPv6.
        return PREFIX + hi.toString(16) + ":" + lo.toString(16)
    }
}
