package com.seldafen.tunnel.mesh

/**
 * Equality is by reference, and the arrays are stored without copying.
 */
class MeshKeys(
    val meshSk: ByteArray,
    val meshPk: ByteArray,
    val noteSk: ByteArray,
    val notePk: ByteArray,
) {
    // Secrets: never include the key material in the log.
    override fun toString(): String = "MeshKeys(redacted)"
}
