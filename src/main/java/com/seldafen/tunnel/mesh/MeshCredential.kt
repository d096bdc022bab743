/*
 * Reads a fixed 172-byte credential at fixed offsets: a 16-byte mesh id, two 32-byte public keys
 * and an 8-byte big-endian expiry. Each reader rejects any other length.
 */
package com.seldafen.tunnel.mesh

object MeshCredential {
    const val LEN = 172
    private const val MESH_ID_AT = 1
    private const val MESH_PK_AT = 17
    private const val NOTE_PK_AT = 49
    private const val EXP_AT = 100

    fun meshIdHex(c: ByteArray): String? {
        if (c.size != LEN) return null
        return c.copyOfRange(MESH_ID_AT, MESH_PK_AT).joinToString("") { "%02x".format(it) }
    }
    fun expiresAt(c: ByteArray): Long? { if (c.size != LEN) return null; var v = 0L
        // Masking with 0xff stops sign extension, so byte 0x80 adds 128, not -128.
        for (i in EXP_AT until EXP_AT + 8) v = (v shl 8) or (c[i].toLong() and 0xff); return v }
    fun names(c: ByteArray, keys: MeshKeys): Boolean = c.size == LEN &&
        c.copyOfRange(MESH_PK_AT, NOTE_PK_AT).contentEquals(keys.meshPk) &&
        c.copyOfRange(NOTE_PK_AT, NOTE_PK_AT + 32).contentEquals(keys.notePk)

    /** Present, names our keys, and does not expire within the margin (seconds). */
    fun usable(c: ByteArray?, keys: MeshKeys, nowSeconds: Long, marginSeconds: Long = 0): Boolean =
        c != null && names(c, keys) && (expiresAt(c) ?: 0L) > nowSeconds + marginSeconds
}
