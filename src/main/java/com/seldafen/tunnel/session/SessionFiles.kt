package com.seldafen.tunnel.session

import android.content.Context
import android.provider.Settings
import com.seldafen.tunnel.service.TunnelStore
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import timber.log.Timber

/**
 * The sole owner of the session-continuity files: the single record file `sessionDir/session.rec`,
 * the per-boot salt `sessionDir/session.salt`, and the capture in the regular files dir — reached
 * only through [captureDir]. The record's only temporary name is `session.rec.tmp`.
 *
 * The boot id comes from the [bootIdSource] lambda, which [of] wires over
 * `Settings.Global.BOOT_COUNT`.
 */
class SessionFiles(
    private val dir: File,
    /** The capture directory in the regular files dir. */
    val captureDir: File,
    /** The current boot id as an opaque string (empty when absent). */
    private val bootIdSource: () -> String = { "" },
) {
    private val record = File(dir, RECORD)
    private val tmp = File(dir, "session.rec.tmp")
    private val salt = File(dir, SALT)

    /** Raw record bytes for the caller to decode/verify; a vanished file and a read fault are both [RecordRead.Unreadable]. */
    fun readRecord(): RecordRead {
        return try {
            if (record.exists()) RecordRead.Bytes(record.readText()) else RecordRead.Absent
        } catch (e: Exception) {
            Timber.tag(TAG).w("session: the record could not be read err=%s", e.javaClass.simpleName)
            RecordRead.Unreadable
        }
    }

    /** Writes durably: the bytes into `session.rec.tmp`, then an atomic rename over `session.rec`. The return value signals success. */
    fun writeRecord(bytes: String): Boolean {
        return try {
            dir.mkdirs()
            FileOutputStream(tmp).use {
                it.write(bytes.toByteArray(Charsets.UTF_8))
                // The bytes are synced before the rename so the rename can only expose a complete
                // record; without the sync a crash could leave a renamed but empty or partial
                // file.
                it.fd.sync()
            }
            // On a false rename the temporary stays behind; discardRecord and wipe remove it.
            val renamed = tmp.renameTo(record)
            if (!renamed) Timber.tag(TAG).w("session: the record was not renamed into place")
            renamed
        } catch (e: Exception) {
            Timber.tag(TAG).w("session: the record was not written err=%s", e.javaClass.simpleName)
            false
        }
    }

    /**
     * The synced per-boot salt: read from `sessionDir/session.salt`, generated when absent or
     * malformed (16 random bytes, lowercase hex), persisted unless reading the stored salt failed,
     * and the in-memory value returned.
     */
    fun bootSalt(): String {
        // A failed read leaves this a failure, so a salt that exists but could not be read is not
        // overwritten below.
        val read = runCatching { salt.takeIf { it.exists() }?.readText()?.trim() }
        val stored = read.getOrNull()
        // 32 hex digits are the 16 bytes generated below; uppercase is accepted too, though
        // generation writes lowercase.
        if (stored != null && stored.matches(HEX32)) return stored
        val generated = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // Persist; if persisting fails the in-memory value is still returned for this boot.
        if (read.isSuccess) runCatching { dir.mkdirs(); salt.writeText(generated) }
        return generated
    }

    /** The current boot id as an opaque string (empty when the seam yields nothing). */
    fun bootId(): String = runCatching { bootIdSource() }.getOrDefault("")

    /** Discards the record file itself and its temporary. */
    fun discardRecord() {
        runCatching { record.deleteRecursively() }
        runCatching { tmp.delete() }
    }

    /** Wipes the session files (the record, its temporary, and the capture). The salt is never deleted here. */
    fun wipe() {
        runCatching { record.delete() }
        runCatching { tmp.delete() }
        wipeCapture()
    }

    /** Wipes the capture file and its temporary alone, keeping the record and the salt. */
    fun wipeCapture() {
        runCatching { File(captureDir, CAPTURE).delete() }
        runCatching { File(captureDir, "session.capture.tmp").delete() }
    }

    /** The account-change wipe: the session files, then the legacy halt in [store]. */
    suspend fun wipeAccount(store: TunnelStore) {
        // The files go first, so they are already gone if dropping the legacy halt throws.
        wipe()
        store.dropLegacyHalt()
    }

    companion object {
        /**
         * Binds the real session directories: the record and salt under the device-protected
         * files dir's `session` dir, and the capture under the regular files dir. The boot id comes
         * from `Settings.Global.BOOT_COUNT`.
         */
        fun of(context: Context): SessionFiles {
            // The record and salt live in device-protected storage so they can be read before the
            // user first unlocks; the capture stays in credential-protected storage.
            val dpContext = context.createDeviceProtectedStorageContext()
            // Without a default, getInt throws when BOOT_COUNT is absent; bootId turns that into
            // an empty string.
            return SessionFiles(
                dir = File(dpContext.filesDir, "session"),
                captureDir = File(context.filesDir, "session"),
                bootIdSource = {
                    Settings.Global.getInt(
                        context.contentResolver,
                        Settings.Global.BOOT_COUNT,
                    ).toString()
                },
            )
        }

        const val RECORD = "session.rec"
        const val SALT = "session.salt"
        const val CAPTURE = "session.capture"
        private const val TAG = "NE"
        private val HEX32 = Regex("[0-9a-fA-F]{32}")
    }
}
