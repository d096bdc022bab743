package com.seldafen.tunnel.ip

import android.content.Context
import com.seldafen.tunnel.identity.AndroidKeystoreSealer

/**
 * The Dedicated IP's device-local state: the credential, the wallet, and the
 * recovery record, kept in the app's no-backup files directory.
 */
object IpStore {
    private const val KEY_LEN = 16

    internal const val KEY = "ip.key.v1"
    internal const val WALLET = "ip.wallet.v1"
    internal const val SAVED = "ip.saved.v1"

    internal const val LAST = "ip.last.v1"
    internal const val POOL = "ip.pool.v1"
    internal const val KEEP = "ip.keep.v1"

    @Volatile
    private var files: IpFiles? = null

    /** Point at the app's `noBackupFilesDir`. Safe to call twice: the second call does nothing. */
    fun install(context: Context) {
        // Fast path without the lock. Because files is @Volatile, a write made on another thread
        // is seen here.
        if (files != null) return
        synchronized(this) {
            // Checked again under the lock, so two first calls that race build only one IpFiles.
            if (files != null) return
            files =
                IpFiles(
                    context.applicationContext.noBackupFilesDir,
                    AndroidKeystoreSealer("com.seldafen.tunnel.ip.seal"),
                )
        }
    }

    /** Point the store at the given files, replacing any earlier ones. */
    internal fun installFor(files: IpFiles) {
        // This takes no lock and replaces files even after install.
        this.files = files
    }

    private fun requireFiles(): IpFiles = files ?: error("IpStore.install was not called")

    // ---- The credential ------------------------------------------------

    /** The stored credential, or `null` if there is none or it has the wrong length. */
    suspend fun key(): ByteArray? = requireFiles().locked {
        // A stored value of any other length reads as null rather than as a bad key.
        requireFiles().read(KEY)?.takeIf { it.size == KEY_LEN }
    }

    /**
     * Store a credential. A wrong length is an error, never a truncation or a
     * pad.
     */
    suspend fun setKey(k: ByteArray) {
        // A wrong length throws IllegalArgumentException before the lock is taken, so the stored
        // key is left as it was.
        require(k.size == KEY_LEN) { "a Dedicated IP key is 16 bytes" }
        requireFiles().locked { requireFiles().write(KEY, k) }
    }

    /** Forget all device-local IP state. */
    suspend fun deleteKey() {
        // All six names are deleted under one lock, so no locked reader sees the credential gone
        // while the rest remains.
        requireFiles().locked {
            requireFiles().delete(KEY)
            requireFiles().delete(WALLET)
            requireFiles().delete(SAVED)
            requireFiles().delete(LAST)
            requireFiles().delete(POOL)
            requireFiles().delete(KEEP)
        }
    }

    // ---- The wallet ----------------------------------------------------

    suspend fun wallet(): String? = requireFiles().locked { requireFiles().read(WALLET)?.decodeToString() }

    suspend fun setWallet(json: String) {
        requireFiles().locked { requireFiles().write(WALLET, json.encodeToByteArray()) }
    }

    // ---- The recovery record -------------------------------------------

    /** Whether the saved flag is set; a missing or empty record reads as `false`. */
    suspend fun saved(): Boolean =
        requireFiles().locked { requireFiles().read(SAVED)?.firstOrNull() == 1.toByte() }

    suspend fun setSaved(v: Boolean) {
        requireFiles().locked { requireFiles().write(SAVED, byteArrayOf(if (v) 1 else 0)) }
    }

    /** The last recorded connection, or `null` if none is stored. */
    suspend fun last(): String? = requireFiles().locked { requireFiles().read(LAST)?.decodeToString() }

    suspend fun clearLast() {
        requireFiles().locked { requireFiles().delete(LAST) }
    }

    suspend fun setLast(json: String) {
        requireFiles().locked { requireFiles().write(LAST, json.encodeToByteArray()) }
    }

    /** The stored pool id, or `null` if none is stored. */
    suspend fun pool(): String? = requireFiles().locked { requireFiles().read(POOL)?.decodeToString() }

    suspend fun setPool(id: String) {
        requireFiles().locked { requireFiles().write(POOL, id.encodeToByteArray()) }
    }

    /** The IPA pending a keep, or `null` if none is stored. */
    suspend fun pendingKeep(): String? =
        requireFiles().locked { requireFiles().read(KEEP)?.decodeToString() }

    /** Pass `null` to clear the pending keep. */
    suspend fun setPendingKeep(ipa: String?) {
        requireFiles().locked {
            // null removes the file instead of writing an empty record.
            if (ipa == null) requireFiles().delete(KEEP) else requireFiles().write(KEEP, ipa.encodeToByteArray())
        }
    }

    // ---- One critical section for a read-modify-write ------------------

    /**
     * Read the wallet, compute its replacement, and write it back as one unit.
     * A `null` replacement leaves the stored wallet as it is.
     */
    internal suspend fun <T> updateWallet(change: (String?) -> Pair<String?, T>): T =
        requireFiles().locked {
            // change runs while the lock is held and is not a suspend function, so it cannot call
            // the store's suspend methods directly. A null next keeps the stored wallet, so this
            // path never deletes it.
            val (next, out) = change(requireFiles().read(WALLET)?.decodeToString())
            if (next != null) requireFiles().write(WALLET, next.encodeToByteArray())
            out
        }

    /**
     * Read the credential and the wallet as one unit, handing both to the
     * caller.
     */
    internal suspend fun <T> snapshot(use: (key: ByteArray?, wallet: String?) -> T): T =
        requireFiles().locked {
            // Both reads share one lock, so a concurrent setKey or setWallet lands wholly before
            // or after them.
            use(
                requireFiles().read(KEY)?.takeIf { it.size == KEY_LEN },
                requireFiles().read(WALLET)?.decodeToString(),
            )
        }
}
