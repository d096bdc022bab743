package com.seldafen.tunnel.ip

import com.seldafen.tunnel.identity.Sealer
import kotlinx.coroutines.sync.Mutex
import timber.log.Timber
import java.io.File

/** Sealed files in [dir], written through a temp file and a rename. */
class IpFiles(private val dir: File, private val sealer: Sealer) {
    private val lock = Mutex()

    /** Runs [block] while holding the store's lock, one operation at a time. */
    suspend fun <T> locked(block: suspend () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    fun read(name: String): ByteArray? {
        val file = File(dir, name)
        if (!file.isFile) return null
        return try {
            // A file that no longer unseals reads as absent instead of throwing.
            sealer.unseal(file.readBytes())
        } catch (e: Exception) {
            Timber.tag(TAG).w("ip store: %s no longer opens err=%s", name, e.javaClass.simpleName)
            null
        }
    }

    fun write(
        name: String,
        value: ByteArray,
    ) {
        dir.mkdirs()
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(sealer.seal(value))
        // The sealed bytes land under the real name in one rename; if it fails, this throws and
        // the old file is left untouched.
        check(tmp.renameTo(File(dir, name))) { "ip store: rename failed" }
    }

    fun delete(name: String) {
        // A missing file is not an error; the delete result is ignored.
        File(dir, name).delete()
    }

    private companion object {
        const val TAG = "NE"
    }
}
