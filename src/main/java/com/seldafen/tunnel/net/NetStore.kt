package com.seldafen.tunnel.net

import java.io.File

/** The access store: one small file per store key under the engine's own directory. */
class NetStore(private val dir: File) {

    /** The stored artifacts, in sorted key order. */
    fun restored(): List<Pair<String, ByteArray>> =
        NET_STORE_KEYS.sorted().mapNotNull { key -> runCatching { file(key).takeIf { it.isFile }?.readBytes() }.getOrNull()?.let { key to it } }

    /**
     * Write-through, best-effort: a failed persist never reaches the
     * engine. A null [bytes] deletes the entry; unknown keys are ignored.
     */
    fun write(key: String, bytes: ByteArray?) {
        runCatching {
            // The return exits [write] itself, so unknown keys never create the directory.
            if (key !in NET_STORE_KEYS) return
            dir.mkdirs()
            val target = file(key)
            if (bytes == null) {
                target.delete()
                return
            }
            // Write to a temporary file, then move it over the target.
            val tmp = File(dir, "$key.tmp")
            tmp.writeBytes(bytes)
            // If rename fails, for example over an existing target, the target is deleted and the
            // rename is retried once. Between the two steps the entry is briefly missing.
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        }
    }

    /**
     * For example, key "k" maps to "access_k.bin" in [dir].
     */
    private fun file(key: String) = File(dir, "access_$key.bin")
}
